package com.synozo.android.utils;

/**
 * A video file and what FfmpegController reads from it: duration in seconds and video bitrate in
 * kbit/s.
 */
public class Clip {

    public final String path;
    public double duration;
    public int videoBitrate;

    public Clip(String path) {
        this.path = path;
    }
}
