package com.galreno.toastic;

import java.io.File;

import org.robolectric.shadows.ShadowAudioRecord;

/** The device's part in runs: what its microphone and camera would have written. */
public final class Device {

    private Device() {
    }

    /** Writes seconds of a tone as an AAC mp4, as a phone's recorder does (Debian's ffmpeg). */
    public static File recordSound(String path, double seconds, int hertz) throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=" + hertz + ":duration=" + seconds, "-c:a", "aac", "-f", "mp4", path)
                .inheritIO().start();
        if (ffmpeg.waitFor() != 0) throw new AssertionError("ffmpeg could not write " + path);
        return new File(path);
    }

    /** Seconds of sound in an mp4, as ffprobe reads it. */
    public static double duration(String path) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of",
                "csv=p=0", path).start();
        String out = new String(probe.getInputStream().readAllBytes()).trim();
        probe.waitFor();
        return Double.parseDouble(out);
    }

    /** The colour (0xRRGGBB) of a pixel of a video's first frame, as ffmpeg decodes it; x and y may use its width iw and height ih. */
    public static int pixel(String path, String x, String y) throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", path, "-vf", "format=rgb24,crop=1:1:" + x + ":" + y,
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = ffmpeg.getInputStream().readAllBytes();
        ffmpeg.waitFor();
        return (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | (rgb[2] & 0xFF);
    }

    /** A microphone hearing a tone: mono 16-bit samples at 44.1 kHz, each read waits until its samples are heard. */
    public static ShadowAudioRecord.AudioRecordSource microphone(int hertz) {
        return new ShadowAudioRecord.AudioRecordSource() {
            private long heard;

            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, heard++) {
                    samples[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hertz * heard / 44100.0));
                }
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }
}
