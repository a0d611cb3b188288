// Stand-in for m4m's video format (m4m, a video transcoder, is not served): an Android MediaFormat.
package org.m4m;

import android.media.MediaFormat;

public abstract class VideoFormat {
    protected final MediaFormat format;

    protected VideoFormat(MediaFormat format) {
        this.format = format;
    }

    public Resolution getVideoFrameSize() {
        return new Resolution(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    public static final class Resolution {
        private final int width, height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }
}
