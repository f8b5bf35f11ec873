// Stand-in for old JavaCV's FrameRecorder (outside code that no registry serves), written from
// the app's calls: the settings a recorder takes and the calls it answers; the app's
// FFmpegFrameRecorder does the work.
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import java.nio.Buffer;

public abstract class FrameRecorder {

    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }

        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Unlike JavaCV's FrameRecorder, this stub has setters but no getters for these settings.
     */
    protected String format;
    protected int imageWidth, imageHeight, audioChannels;
    protected int videoCodec, audioCodec, videoBitrate, audioBitrate, sampleRate;
    protected double frameRate, videoQuality = -1, audioQuality = -1;

    public void setFormat(String format) {
        this.format = format;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setVideoCodec(int videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setAudioCodec(int audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    public void setVideoQuality(double videoQuality) {
        this.videoQuality = videoQuality;
    }

    public void setAudioQuality(double audioQuality) {
        this.audioQuality = audioQuality;
    }

    public abstract void setTimestamp(long timestamp);

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract boolean record(opencv_core.IplImage image) throws Exception;

    public abstract boolean record(int sampleRate, Buffer... samples) throws Exception;

    public abstract void release() throws Exception;
}
