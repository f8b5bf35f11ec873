package com.galreno.toastic.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.galreno.toastic.general.ToasticApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes the videos the app shares and keeps, by handing each job to the ffmpeg command on a
 * background thread. Each job tells its handler what=1 when the output is written, what=0 when
 * it fails.
 */
public class FfmpegProcessor {

	private static final String TAG = "FfmpegProcessor";

	/** A video with the sound of another file in place of its own. */
	public void muxAudioIntoVideo(String videoPath, String audioPath, String outPath, Handler handler) {
		run(handler, outPath, "-i", videoPath, "-i", audioPath, "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy",
				"-c:a", "aac", "-shortest");
	}

	/** A still picture for as long as the sound lasts. */
	public void muxImageAndAudio(String imagePath, String audioPath, String outPath, Handler handler) {
		stillWithSound(imagePath, audioPath, outPath, handler);
	}

	/** The same, with the sound first: a post's media and its picture. */
	public void muxImageAndMedia(String mediaPath, String imagePath, String outPath, Handler handler) {
		stillWithSound(imagePath, mediaPath, outPath, handler);
	}

	/** An audio post as a video of its picture, written beside it as <path up to its last '.'>mark.mp4. */
	public void burnImageIntoVideo(String mediaPath, String imagePath, Handler handler) {
		stillWithSound(imagePath, mediaPath, mediaPath.substring(0, mediaPath.lastIndexOf('.')) + "mark.mp4", handler);
	}

	/**
	 * The watermark image in the video's bottom right corner. An android.resource address names
	 * the app's image by its place in the package, res/<type>/<name>.<extension>; ffmpeg gets a
	 * copy of it in the cache.
	 */
	public void overlayWatermark(String videoPath, String outPath, String watermarkPath, Handler handler) {
		if (watermarkPath.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
			Context context = ToasticApplication.getInstance();
			List<String> segments = Uri.parse(watermarkPath).getPathSegments();
			String name = segments.get(segments.size() - 1);
			int id = context.getResources().getIdentifier(name.split("\\.")[0], segments.get(segments.size() - 2),
					context.getPackageName());
			File copy = new File(context.getCacheDir(), name);
			try {
				FileUtils.writeFile(context.getResources().openRawResource(id), copy);
			} catch (Exception e) {
				LogUtil.error(TAG, watermarkPath + ": " + e);
			}
			watermarkPath = copy.getPath();
		}
		run(handler, outPath, "-i", videoPath, "-i", watermarkPath, "-filter_complex", "overlay=W-w-10:H-h-10",
				"-c:a", "copy");
	}

	/** The picture lasts as long as the sound: -shortest alone lets the looped picture run on. */
	private void stillWithSound(String imagePath, String audioPath, String outPath, Handler handler) {
		run(handler, outPath, "-loop", "1", "-i", imagePath, "-i", audioPath, "-map", "0:v:0", "-map", "1:a:0",
				"-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-c:v", "libx264", "-tune", "stillimage", "-pix_fmt",
				"yuv420p", "-c:a", "aac", "-shortest", "-fflags", "+shortest", "-max_interleave_delta", "100M");
	}

	private void run(final Handler handler, final String outPath, String... args) {
		final List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
		command.addAll(Arrays.asList(args));
		command.add(outPath);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean written = false;
				try {
					Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
					byte[] output = new byte[4096];
					while (process.getInputStream().read(output) > 0) {
						// drained so ffmpeg never blocks on a full pipe
					}
					written = process.waitFor() == 0 && new File(outPath).length() > 0;
				} catch (Exception e) {
					LogUtil.error(TAG, command + ": " + e);
				}
				handler.sendEmptyMessage(written ? 1 : 0);
			}
		}).start();
	}
}
