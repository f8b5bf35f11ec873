package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.galreno.morningdj.R;
import com.galreno.toastic.video.ActivityVideoRecoder;

import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.video.FFmpegFrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ShortBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordVideoTest {

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void theVideoScreenOpensTheCamera() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoRecoder.class).putExtra("callFrom", "ActivityMain");
        ActivityVideoRecoder screen = Robolectric.buildActivity(ActivityVideoRecoder.class, open).setup().get();
        Field initialized = ActivityVideoRecoder.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        Screens.idleUntil(() -> (Boolean) initialized.get(screen));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Screens.shot(screen, "video_screen");
        // The native check the screen loads answers 0 or 1.
        assertEquals(0, ActivityVideoRecoder.checkNeonFromJNI() & ~1);
    }

    @Test
    public void theRecorderPlacesFramesByTimeAndEncodesSound() throws Exception {
        String path = ToasticApplication.ROOT_DIR_PATH + "clip.mp4";
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, 480, 480, 1);
        recorder.setFrameRate(10);
        recorder.setSampleRate(44100);
        recorder.start();
        opencv_core.IplImage frame = opencv_core.IplImage.create(32, 32, 8, 2);
        // Frames at 0 s, 0.5 s and 1.9 s: the gaps repeat the frame before, 2 s of video in all.
        for (long micros : new long[] { 0, 500000, 1900000 }) {
            recorder.setTimestamp(micros);
            recorder.record(frame);
        }
        recorder.record(0, ShortBuffer.wrap(new short[44100 * 2]));
        recorder.stop();
        recorder.release();
        assertEquals(2.0, Device.duration(path), 0.15);
        assertFalse(new File(path + ".yuv").exists());
    }
}
