package com.galreno.toastic.video;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.Surface;

import java.io.File;
import java.util.Comparator;
import java.util.List;

/** Paths, encoder settings and camera sums for the recording screen. */
public final class VideoUtils {

	/** The audio's samples a second, for every quality. */
	public static final int SAMPLE_RATE = 44100;

	/**
	 * The media store entry of the video getVideoPath named last. It holds no file path: the
	 * media store of Android 10 and later refuses one from apps that target it.
	 */
	public static ContentValues videoContentValues;

	private VideoUtils() {
	}

	public static String getVideoPath(Context context) {
		new File(VideoConfig.RECORD_DIR).mkdirs();
		long now = System.currentTimeMillis();
		String name = "video_" + now;
		String path = VideoConfig.RECORD_DIR + name + ".mp4";
		videoContentValues = new ContentValues();
		videoContentValues.put(MediaStore.Video.Media.TITLE, name);
		videoContentValues.put(MediaStore.Video.Media.DISPLAY_NAME, name + ".mp4");
		videoContentValues.put(MediaStore.Video.Media.DATE_TAKEN, now);
		videoContentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		return path;
	}

	public static String getCaptureImagePath(Context context) {
		new File(VideoConfig.RECORD_DIR).mkdirs();
		return VideoConfig.RECORD_DIR + "image_" + System.currentTimeMillis() + ".jpg";
	}

	/** 0 is the lowest quality; higher levels get more frames and bits. */
	public static VideoEncoderConfig getRecorderParameters(int qualityLevel) {
		switch (qualityLevel) {
		case 0:
			return new VideoEncoderConfig(15, 500000, 20, SAMPLE_RATE, 64000);
		case 1:
			return new VideoEncoderConfig(24, 800000, 12, SAMPLE_RATE, 96000);
		default:
			return new VideoEncoderConfig(30, 1200000, 8, SAMPLE_RATE, 128000);
		}
	}

	public static List<Camera.Size> getResolutionList(Camera camera) {
		return camera.getParameters().getSupportedPreviewSizes();
	}

	/** Smaller sizes first: by width, then height. */
	public static class ResolutionComparator implements Comparator<Camera.Size> {
		@Override
		public int compare(Camera.Size a, Camera.Size b) {
			return a.width != b.width ? a.width - b.width : a.height - b.height;
		}
	}

	/** The turn that shows the camera's picture upright on the activity's screen. */
	public static int getDisplayOrientation(Activity activity, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/** Microseconds of sound in that many samples. */
	public static int getTimeStampFromSamples(int samples) {
		return (int) (samples * 1000000L / SAMPLE_RATE);
	}
}
