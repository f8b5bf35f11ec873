/*
 * Drives the video recording screen under Robolectric, opening it with the extras its callers send
 * and feeding it camera frames while the record button is held. openVideoScreen builds the
 * activity, waits for its preview, then calls the preview's surface callbacks itself. hold sends
 * one made-up preview frame to the camera callback over and over between a touch down and a touch
 * up. The tests then check the intent that opens the describe screen, the files left on disk, or,
 * in the last test, FFmpegFrameRecorder driven directly. The helpers read the private fields
 * initialized, preview, camera, musicPlayer and videoFile by reflection, so renaming any of them
 * breaks these tests.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.galreno.morningdj.R;
import com.galreno.toastic.video.ActivityVideoDescribe;
import com.galreno.toastic.video.ActivityVideoRecoder;

import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.video.FFmpegFrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ShortBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { CameraJpeg.class, PhoneCamera.class })
public class RecordVideoTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from Backend.reset() with one user added, and with a single
        // back-facing camera registered at id 0 so the activity has a camera to open.
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    // Reads a private field by reflection. getDeclaredField looks only at the runtime class
    // itself, so an inherited field is not found and NoSuchFieldException fails the test.
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Opens the video screen as the arc menu does and waits until the camera's surface is there. */
    private static ActivityVideoRecoder openVideoScreen() throws Exception {
        // The "callFrom" value "ActivityMain" is what the main screen's arc menu sends, and it
        // selects video mode with no gallery button.
        return openVideoScreen(new Intent(RuntimeEnvironment.getApplication(), ActivityVideoRecoder.class).putExtra("callFrom", "ActivityMain"));
    }

    private static ActivityVideoRecoder openVideoScreen(Intent open) throws Exception {
        // The audio source is set before the activity is built, so any recording set up during the
        // activity's start already reads from it.
        ShadowAudioRecord.setSource(Device.microphone(440));
        ActivityVideoRecoder screen = Robolectric.buildActivity(ActivityVideoRecoder.class, open).setup().get();
        // The wait is driven by Screens.idleUntil, which runs the main looper in 20 ms steps and
        // throws an AssertionError after 20 s. The cast to Boolean expects initialized to be a
        // boolean field.
        Screens.idleUntil(() -> (Boolean) field(screen, "initialized") && field(screen, "preview") != null);
        // The device hands the preview its surface.
        android.view.SurfaceView preview = (android.view.SurfaceView) field(screen, "preview");
        // Every registered callback gets surfaceCreated and then surfaceChanged, in that order,
        // with a 480x640 RGBA surface, as a real holder would report it.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
            callback.surfaceChanged(preview.getHolder(), android.graphics.PixelFormat.RGBA_8888, 480, 640);
        }
        return screen;
    }

    /** Holds the record button for the time given while the camera sees an orange scene, then lets go. */
    private static void hold(ActivityVideoRecoder screen, long millis) throws Exception {
        // The frame follows the camera's current preview size. A 640x480 preview gives 307200
        // brightness bytes plus 153600 colour bytes, 460800 in all.
        Camera camera = (Camera) field(screen, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21: the light, then the colour pairs.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 150);
        // The loop steps by two, filling each colour pair in the second part of the buffer with
        // the same two values.
        for (int i = size.width * size.height; i < frame.length; i += 2) {
            frame[i] = (byte) 200;
            frame[i + 1] = (byte) 70;
        }
        View press = screen.findViewById(R.id.recorder_press);
        // The touch is handed straight to the activity's onTouch, so no hit testing or view
        // dispatch takes part.
        screen.onTouch(press, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Wall-clock loop: each pass delivers the same frame, then settle(40) advances the main
        // looper about 40 ms so work the recorder posted there runs. A 3500 ms hold therefore
        // delivers at most about 87 frames.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(camera).invokePreviewCallback(frame);
            Screens.settle(40);
        }
        screen.onTouch(press, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void holdingRecordsAndNextOpensTheDescribeScreenWithTheMarkedVideoAndItsCover() throws Exception {
        ActivityVideoRecoder screen = openVideoScreen();
        // The main screen's video maker opens in video mode: no gallery button.
        assertFalse(screen.findViewById(R.id.recorder_choose).isShown());
        // The progress bar for the recording length is expected to be on screen before anything is
        // recorded.
        assertTrue(screen.findViewById(R.id.recorder_progress).isShown());
        Screens.shot(screen, "video_screen");
        hold(screen, 3500);
        Screens.shot(screen, "video_recorded");
        shadowOf(screen).clickMenuItem(R.id.next);

        // Starting the describe screen happens after asynchronous work, so nextStarted polls for
        // it for up to 20 s.
        Intent describe = Screens.nextStarted(shadowOf(screen));
        assertEquals(ActivityVideoDescribe.class.getName(), describe.getComponent().getClassName());
        assertEquals("video", describe.getStringExtra("mediaType"));
        android.graphics.Bitmap cover = android.graphics.BitmapFactory.decodeFile(describe.getStringExtra("imagePath"));
        // The cover image written for the describe screen must be square.
        assertEquals(cover.getWidth(), cover.getHeight());
        String video = describe.getStringExtra("videoPath");
        // A 3.5 s hold must give a video of 2.9 to 3.7 s.
        assertEquals(3.3, Device.duration(video), 0.4);
        // The watermark replaces the video with its marked copy.
        Screens.idleUntil(() -> !new File(video.substring(0, video.lastIndexOf('.')) + "mark.mp4").exists()
                && Device.pixel(video, "iw-20", "ih-20") != Device.pixel(video, "10", "10"));
    }

    /** The video screen as the music search opens it for a chosen song, once the song is ready. */
    private static ActivityVideoRecoder openForSong() throws Exception {
        // Every media source opened afterwards reports a 30000 ms duration and is prepared after a
        // 10 ms delay. It is set before the screen is built so the song player created during
        // setup uses it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        ActivityVideoRecoder screen = openVideoScreen(new Intent(RuntimeEnvironment.getApplication(), ActivityVideoRecoder.class)
                .putExtra("callFrom", "ActivitySearchMusic").putExtra("musicPath", "http://127.0.0.1:1338/preview/1.m4a")
                .putExtra("trackName", "Morning Song").putExtra("musicSource", "itune"));
        // The record button becoming visible is taken as the sign that the song has been prepared.
        Screens.idleUntil(() -> screen.findViewById(R.id.recorder_press).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void aVideoIsRecordedWhileTheSongPlaysAndDescribedWithIt() throws Exception {
        ActivityVideoRecoder screen = openForSong();
        ((android.widget.CheckBox) screen.findViewById(R.id.recorder_change_mode)).setChecked(false);
        // The player is read before the hold, so the later checks look at the same instance the
        // screen used.
        android.media.MediaPlayer song = (android.media.MediaPlayer) field(screen, "musicPlayer");
        hold(screen, 1000);
        // The song played while the button was held, and stopped when it was let go.
        assertTrue(song.getCurrentPosition() > 500);
        assertFalse(song.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.next);

        Intent describe = Screens.nextStarted(shadowOf(screen));
        // With a song, the describe screen gets mediaType "videoStream" and the song's path passed
        // through unchanged.
        assertEquals("videoStream", describe.getStringExtra("mediaType"));
        assertEquals("http://127.0.0.1:1338/preview/1.m4a", describe.getStringExtra("musicPath"));
        assertTrue(new File(describe.getStringExtra("videoPath")).length() > 0);
    }

    @Test
    public void backDropsTheRecording() throws Exception {
        ActivityVideoRecoder screen = openVideoScreen();
        hold(screen, 1000);
        File video = (File) field(screen, "videoFile");
        // While recording, a raw .yuv file grows beside videoFile. Going back must delete both
        // files, start nothing and finish the screen.
        assertTrue(new File(video.getPath() + ".yuv").length() > 0);

        screen.onBackPressed();
        assertFalse(video.exists());
        assertFalse(new File(video.getPath() + ".yuv").exists());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSongsPhotoIsTakenSquareAndDescribedAsAStream() throws Exception {
        ActivityVideoRecoder screen = openForSong();
        View press = screen.findViewById(R.id.recorder_press);
        // For a song the mode box starts checked, which makes one touch down take a photo instead
        // of recording.
        assertTrue(((android.widget.CheckBox) screen.findViewById(R.id.recorder_change_mode)).isChecked());
        Screens.shot(screen, "photo_screen");
        screen.onTouch(press, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

        // The describe intent is read without waiting, so the photo is taken and the next screen
        // started within onTouch itself.
        Intent describe = shadowOf(screen).getNextStartedActivity();
        assertEquals("stream", describe.getStringExtra("mediaType"));
        assertEquals("http://127.0.0.1:1338/preview/1.m4a", describe.getStringExtra("musicPath"));
        assertEquals("Morning Song", describe.getStringExtra("trackName"));
        android.graphics.Bitmap photo = android.graphics.BitmapFactory.decodeFile(describe.getStringExtra("imagePath"));
        Camera.Size size = ((Camera) field(screen, "camera")).getParameters().getPreviewSize();
        // The photo is a square whose side is the preview's height, for example 480x480 for a
        // 640x480 preview.
        assertEquals(size.height, photo.getWidth());
        assertEquals(size.height, photo.getHeight());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPickedPictureIsCroppedSquareAndDescribed() throws Exception {
        ActivityVideoRecoder screen = openForSong();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        // A 300x200 PNG in the cache directory serves as the picture the gallery returns.
        android.graphics.Bitmap wide = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        wide.eraseColor(0xFF1E88E5);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            wide.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.recorder_choose).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery answers with the picture the user picked.
        shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));

        // Handing back the picked picture makes the screen start the crop activity, which is then
        // built from that same intent.
        Intent cropping = shadowOf(screen).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        // The crop screen sets its square up behind a "please wait".
        Screens.idleUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        Screens.shot(crop, "crop");
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        Screens.idleUntil(crop::isFinishing);
        // The crop screen's result code and data are fed back to the video screen the way the
        // system would deliver them.
        shadowOf(screen).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        Intent describe = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityVideoDescribe.class.getName(), describe.getComponent().getClassName());
        // For the 300x200 picture, four fifths of the 200 px height is 160, hence the 160x160
        // result below.
        android.graphics.Bitmap square = android.graphics.BitmapFactory.decodeFile(describe.getStringExtra("imagePath"));
        // The crop screen starts on the middle square of four fifths of the picture's height.
        assertEquals(160, square.getWidth());
        assertEquals(160, square.getHeight());
    }

    @Test
    public void theRecorderPlacesFramesByTimeAndEncodesSound() throws Exception {
        String path = ToasticApplication.ROOT_DIR_PATH + "clip.mp4";
        // The recorder is used on its own here, with no activity, writing to the app's root
        // directory.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, 480, 480, 1);
        recorder.setFrameRate(10);
        recorder.setSampleRate(44100);
        recorder.start();
        // A 32x32 image with 8-bit depth and 2 channels serves as every video frame.
        opencv_core.IplImage frame = opencv_core.IplImage.create(32, 32, 8, 2);
        // Frames at 0 s, 0.5 s and 1.9 s: the gaps repeat the frame before, 2 s of video in all.
        for (long micros : new long[] { 0, 500000, 1900000 }) {
            // At 10 frames per second the timestamps 0, 0.5 s and 1.9 s fall on frame slots 0, 5
            // and 19. Filling the gaps and running the last frame to its end gives 20 frames, or
            // 2.0 s.
            recorder.setTimestamp(micros);
            recorder.record(frame);
        }
        // 88200 zero samples amount to 2 s of sound at the 44100 per second rate set above.
        recorder.record(0, ShortBuffer.wrap(new short[44100 * 2]));
        recorder.stop();
        recorder.release();
        assertEquals(2.0, Device.duration(path), 0.15);
        // After stop and release the video lasts 2 s within 0.15 s, and the raw .yuv side file has
        // been removed.
        assertFalse(new File(path + ".yuv").exists());
    }
}
