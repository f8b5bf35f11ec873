// Stand-in for the media picker helper (outside code that no registry serves), written from
// the app's calls: the intent that picks a file of a kind, and a picked file's path.
package com.media.picker.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MediaUtils {

    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_IMAGE = 3;

    public static Intent createIntent(int type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type == TYPE_AUDIO ? "audio/*" : type == TYPE_VIDEO ? "video/*" : "image/*");
        return intent;
    }

    public static String getRealPath(Context context, Uri uri) {
        return com.media.path.util.MediaUtils.getPath(context, uri);
    }
}
