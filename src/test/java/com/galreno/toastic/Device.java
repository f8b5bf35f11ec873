package com.galreno.toastic;

import java.io.File;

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
}
