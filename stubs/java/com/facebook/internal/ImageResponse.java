// Stand-in for Facebook SDK 3's image response (see com.facebook.Session).
package com.facebook.internal;

import android.graphics.Bitmap;

public class ImageResponse {

    private final ImageRequest request;
    private final Bitmap bitmap;
    private final Exception error;

    ImageResponse(ImageRequest request, Bitmap bitmap, Exception error) {
        this.request = request;
        this.bitmap = bitmap;
        this.error = error;
    }

    public ImageRequest getRequest() {
        return request;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Exception getError() {
        return error;
    }

    /**
     * Always false in this stub, whereas the SDK reports whether the image came from a cached
     * redirect.
     */
    public boolean isCachedRedirect() {
        return false;
    }
}
