package com.galreno.toastic;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** A phone's camera taking a photo: a JPEG of its preview size, of a green scene (Robolectric's gives no data). */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    @RealObject private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        scene.eraseColor(0xFF43A047);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, photo);
        jpeg.onPictureTaken(photo.toByteArray(), camera);
    }
}
