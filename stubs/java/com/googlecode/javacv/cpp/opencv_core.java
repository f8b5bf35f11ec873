// Stand-in for old JavaCV's opencv_core (outside code that no registry serves), written from
// the app's calls: an image is a block of bytes, width x height x channels at 8 bits.
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {

    public static class IplImage {
        private final int width, height, channels;
        private final byte[] data;

        private IplImage(int width, int height, int channels) {
            this.width = width;
            this.height = height;
            this.channels = channels;
            this.data = new byte[width * height * channels];
        }

        /** Only 8-bit images. */
        public static IplImage create(int width, int height, int depth, int channels) {
            if (depth != 8) {
                throw new IllegalArgumentException("depth " + depth);
            }
            return new IplImage(width, height, channels);
        }

        /** A new view of the image's bytes, from the start. */
        public ByteBuffer getByteBuffer() {
            return ByteBuffer.wrap(data);
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }
}
