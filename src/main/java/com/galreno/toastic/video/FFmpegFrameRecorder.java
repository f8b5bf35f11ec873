/*
 * Records camera NV21 frames and 16-bit PCM into two raw files beside the output path, then stop()
 * runs the ffmpeg command to encode them into one file. Calls must go in this order: start(), then
 * any number of record() calls, with setTimestamp() set before each video frame, then stop().
 * release() closes anything still open and deletes the raw files. Video keeps one frame pending in
 * lastFrame and writes it only when a later frame shows how many slots it fills.
 */
package com.galreno.toastic.video;

import com.galreno.toastic.widget.LogUtil;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Encodes the camera's NV21 frames and the microphone's 16-bit samples into an mp4 by handing
 * them to the ffmpeg command: they are written raw while recording, and stop() encodes them.
 * Each frame is placed at its timestamp: a gap repeats the last frame, a frame that comes early
 * replaces the one of its slot.
 */
public class FFmpegFrameRecorder extends FrameRecorder {

	private final String path;
	private File videoRaw, audioRaw;
	private OutputStream videoOut, audioOut;
	private byte[] lastFrame;
	private int frameWidth, frameHeight;
	private long framesWritten;
	private long timestamp;

	public FFmpegFrameRecorder(String path, int imageWidth, int imageHeight, int audioChannels) {
		this.path = path;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.audioChannels = audioChannels;
		this.format = "mp4";
		this.frameRate = 30;
		this.sampleRate = 44100;
	}

	@Override
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void start() throws Exception {
		try {
			videoRaw = new File(path + ".yuv");
			audioRaw = new File(path + ".pcm");
			videoRaw.getParentFile().mkdirs();
			videoOut = new BufferedOutputStream(new FileOutputStream(videoRaw));
			audioOut = new BufferedOutputStream(new FileOutputStream(audioRaw));
		} catch (IOException e) {
			throw new Exception("cannot start " + path, e);
		}
	}

	@Override
	public synchronized boolean record(opencv_core.IplImage image) throws Exception {
		if (videoOut == null) {
			throw new Exception("not started");
		}
		frameWidth = image.width();
		frameHeight = image.height();
		// NV21 holds 12 bits a pixel, so a 640x480 frame takes 640*480*3/2 = 460800 bytes.
		byte[] frame = new byte[frameWidth * frameHeight * 3 / 2];
		image.getByteBuffer().get(frame);
		// Converts microseconds to a frame slot at the frame rate: 100000 us at 30 fps gives slot
		// 3.
		long slot = Math.round(timestamp * frameRate / 1000000.0);
		try {
			// The pending frame is written until the output reaches this slot. If framesWritten is
			// already at or past the slot, nothing is written and the new frame replaces the
			// pending one.
			while (lastFrame != null && framesWritten < slot) {
				videoOut.write(lastFrame);
				framesWritten++;
			}
			lastFrame = frame;
		} catch (IOException e) {
			throw new Exception("cannot write a frame", e);
		}
		return true;
	}

	@Override
	public synchronized boolean record(int sampleRate, Buffer... samples) throws Exception {
		if (audioOut == null) {
			throw new Exception("not started");
		}
		try {
			for (Buffer buffer : samples) {
				// duplicate() reads the samples without moving the caller's buffer position; each
				// buffer must be a ShortBuffer.
				ShortBuffer shorts = ((ShortBuffer) buffer).duplicate();
				// Little-endian bytes match the s16le input format that stop() gives ffmpeg.
				ByteBuffer bytes = ByteBuffer.allocate(shorts.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
				bytes.asShortBuffer().put(shorts);
				audioOut.write(bytes.array());
			}
		} catch (IOException e) {
			throw new Exception("cannot write samples", e);
		}
		return true;
	}

	@Override
	public synchronized void stop() throws Exception {
		if (videoOut == null) {
			return;
		}
		try {
			if (lastFrame != null) {
				// The pending frame has no later frame to place it, so it is written once here.
				videoOut.write(lastFrame);
			}
			videoOut.close();
			audioOut.close();
			// Nulling the streams makes a second stop() return early and a later record() throw.
			videoOut = audioOut = null;
			if (lastFrame == null) {
				throw new Exception("no frame was recorded");
			}
			// An empty PCM file drops the audio input and codec from the command, giving a video
			// without sound.
			boolean sound = audioRaw.length() > 0;
			String size = frameWidth + "x" + frameHeight;
			String[] video = { "ffmpeg", "-y", "-loglevel", "error", "-f", "rawvideo", "-pix_fmt", "nv21", "-s", size,
					"-r", Double.toString(frameRate), "-i", videoRaw.getPath() };
			String[] audio = { "-f", "s16le", "-ar", Integer.toString(sampleRate), "-ac",
					Integer.toString(Math.max(1, audioChannels)), "-i", audioRaw.getPath(), "-c:a", "aac" };
			String[] out = { "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", format, path };
			String[] command = concat(video, sound ? audio : new String[0], out);
			Process process = new ProcessBuilder(command).redirectErrorStream(true).inheritIO().start();
			if (process.waitFor() != 0) {
				throw new Exception("ffmpeg failed on " + Arrays.toString(command));
			}
		} catch (IOException e) {
			throw new Exception("cannot encode " + path, e);
		} catch (InterruptedException e) {
			throw new Exception("interrupted encoding " + path, e);
		}
	}

	private static String[] concat(String[]... parts) {
		String[] all = new String[0];
		for (String[] part : parts) {
			String[] joined = Arrays.copyOf(all, all.length + part.length);
			System.arraycopy(part, 0, joined, all.length, part.length);
			all = joined;
		}
		return all;
	}

	@Override
	public synchronized void release() throws Exception {
		try {
			if (videoOut != null) videoOut.close();
			if (audioOut != null) audioOut.close();
		} catch (IOException e) {
			LogUtil.error("FFmpegFrameRecorder", e.toString());
		}
		videoOut = audioOut = null;
		if (videoRaw != null) videoRaw.delete();
		if (audioRaw != null) audioRaw.delete();
	}
}
