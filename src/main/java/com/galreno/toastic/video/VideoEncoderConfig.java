/*
 * Holds per-quality video and audio numbers, set once in the constructor. The output format and
 * both codec ids are fixed and do not depend on them.
 */
package com.galreno.toastic.video;

/** How a recording is encoded. */
public class VideoEncoderConfig {

	/** Codec ids as FFmpeg numbers them. */
	public static final int CODEC_H264 = 28;
	public static final int CODEC_AAC = 86018;

	private final int videoFrameRate;
	private final int videoBitrate;
	/**
	 * VideoUtils.getRecorderParameters passes 20, 12 and 8 here for levels 0, 1 and 2, so lower
	 * numbers go with higher levels.
	 */
	private final double videoQuality;
	private final int audioSamplingRate;
	private final int audioBitrate;

	public VideoEncoderConfig(int videoFrameRate, int videoBitrate, double videoQuality, int audioSamplingRate,
			int audioBitrate) {
		this.videoFrameRate = videoFrameRate;
		this.videoBitrate = videoBitrate;
		this.videoQuality = videoQuality;
		this.audioSamplingRate = audioSamplingRate;
		this.audioBitrate = audioBitrate;
	}

	public String getVideoOutputFormat() {
		return "mp4";
	}

	public int getVideoCodec() {
		return CODEC_H264;
	}

	public int getAudioCodec() {
		return CODEC_AAC;
	}

	public int getVideoFrameRate() {
		return videoFrameRate;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public double getVideoQuality() {
		return videoQuality;
	}

	public int getAudioSamplingRate() {
		return audioSamplingRate;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}
}
