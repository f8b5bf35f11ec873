// Stand-in for Facebook SDK 3's image downloader (see com.facebook.Session): the profile
// picture is a plain placeholder, one solid square of the requested size, answered on the main
// thread unless the request was cancelled first.
package com.facebook.internal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class ImageDownloader {

    private static final Set<ImageRequest> cancelled = new HashSet<ImageRequest>();

    public static void downloadAsync(final ImageRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cancelled.remove(request)) {
                    return;
                }
                Uri uri = Uri.parse(request.imageUri.toString());
                int width = Integer.parseInt(uri.getQueryParameter("width"));
                int height = Integer.parseInt(uri.getQueryParameter("height"));
                Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.rgb(0x3B, 0x59, 0x98));
                request.callback.onCompleted(new ImageResponse(request, picture, null));
            }
        });
    }

    public static boolean cancelRequest(ImageRequest request) {
        return cancelled.add(request);
    }
}
