package com.galreno.toastic.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Records one track in takes: each start records a take from the microphone, each pause ends
 * it and appends it to the target file (Mp4Merger), so the target holds the takes in order.
 */
public class AudioRecorder {

	public interface StartCallback {
		void onStarted();

		void onError(Exception error);
	}

	public interface PauseCallback {
		void onFileSaved(String fileName);

		void onError(Exception error);
	}

	private final Context context;
	private final String targetPath;
	private final Handler main = new Handler(Looper.getMainLooper());
	private MediaRecorder mediaRecorder;
	private String takePath;
	private int takes;

	private AudioRecorder(Context context, String targetPath) {
		this.context = context;
		this.targetPath = targetPath;
	}

	public static AudioRecorder create(Context context, String targetPath) {
		return new AudioRecorder(context, targetPath);
	}

	public void start(StartCallback callback) {
		try {
			new File(targetPath).getParentFile().mkdirs();
			takePath = targetPath + ".take" + (++takes);
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOutputFile(takePath);
			mediaRecorder.prepare();
			mediaRecorder.start();
			callback.onStarted();
		} catch (Exception e) {
			mediaRecorder = null;
			callback.onError(e);
		}
	}

	/** Ends a running take without keeping it, which frees the microphone. */
	public void release() {
		if (mediaRecorder == null) {
			return;
		}
		stopTake();
		new File(takePath).delete();
	}

	/** Ends the take; the callback hears on the main thread once it is appended. */
	public void pause(final PauseCallback callback) {
		if (mediaRecorder == null) {
			callback.onError(new IllegalStateException("not recording"));
			return;
		}
		stopTake();
		final String take = takePath;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean appended = Mp4Merger.appendFile(targetPath, take);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (appended) {
							callback.onFileSaved(targetPath);
						} else {
							callback.onError(new IllegalStateException("could not append " + take));
						}
					}
				});
			}
		}).start();
	}

	private void stopTake() {
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// stopped at once after starting: the take holds nothing
		}
		mediaRecorder.release();
		mediaRecorder = null;
	}
}
