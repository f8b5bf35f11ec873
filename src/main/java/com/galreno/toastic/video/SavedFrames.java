package com.galreno.toastic.video;

/** One camera frame (NV21, turned upright) and when it was taken, in microseconds. */
public class SavedFrames {

	private final byte[] frameData;
	private final long timestamp;

	public SavedFrames(byte[] frameData, long timestamp) {
		this.frameData = frameData;
		this.timestamp = timestamp;
	}

	public byte[] getFrameData() {
		return frameData;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
