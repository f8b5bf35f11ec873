/*
 * Converts each pixel of the NV21 frame inside the rectangle to ARGB, builds a bitmap from them
 * and lets Bitmap.compress write the JPEG, returning compress's result.
 */
package com.galreno.toastic;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The device's JPEG encoder for camera frames (NV21), which Robolectric lacks: the frame's rectangle as a JPEG. */
@Implements(YuvImage.class)
public class CameraJpeg {
    @RealObject private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = image.getYuvData();
        int width = image.getWidth();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int row = rect.top + y, column = rect.left + x;
                int luma = nv21[row * width + column] & 0xFF;
                // NV21 holds a full-size luma plane followed by interleaved V,U pairs, one pair
                // per 2×2 block: row / 2 picks the chroma row and column & ~1 the pair, so pixel
                // (5, 3) reads its pair at height·width + width + 4.
                int chroma = image.getHeight() * width + (row / 2) * width + (column & ~1);
                // Masking with 0xFF reads the signed bytes as 0 to 255, and chroma is then centred
                // on zero by subtracting 128.
                int v = (nv21[chroma] & 0xFF) - 128, u = (nv21[chroma + 1] & 0xFF) - 128;
                argb[y * rect.width() + x] = 0xFF000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Clamping to 0 to 255 keeps each channel within its eight bits before it is shifted into
     * place.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
