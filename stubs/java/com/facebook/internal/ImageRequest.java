// Stand-in for Facebook SDK 3's profile picture request (see com.facebook.Session).
package com.facebook.internal;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

public class ImageRequest {

    public interface Callback {
        void onCompleted(ImageResponse response);
    }

    final URI imageUri;
    final boolean allowCachedRedirects;
    final Callback callback;

    private ImageRequest(Builder builder) {
        imageUri = builder.imageUri;
        allowCachedRedirects = builder.allowCachedRedirects;
        callback = builder.callback;
    }

    /**
     * This stub builds a stub-scheme address whose query holds the width and height, which
     * ImageDownloader reads back; the SDK builds a Graph API picture address instead.
     */
    public static URI getProfilePictureUrl(String userId, int width, int height) throws URISyntaxException {
        return new URI("stub", "facebook", "/" + userId + "/picture", "width=" + width + "&height=" + height, null);
    }

    public static class Builder {
        private final URI imageUri;
        private boolean allowCachedRedirects;
        private Callback callback;

        public Builder(Context context, URI imageUri) {
            this.imageUri = imageUri;
        }

        public Builder setAllowCachedRedirects(boolean allow) {
            allowCachedRedirects = allow;
            return this;
        }

        /**
         * The tag is ignored here, while the SDK keeps it on the request.
         */
        public Builder setCallerTag(Object tag) {
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(this);
        }
    }
}
