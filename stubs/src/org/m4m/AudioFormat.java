// Stand-in for m4m's audio format (m4m, a video transcoder, is not served): an Android MediaFormat.
package org.m4m;

import android.media.MediaFormat;

public abstract class AudioFormat {
    protected final MediaFormat format;

    protected AudioFormat(MediaFormat format) {
        this.format = format;
    }

    public int getAudioSampleRateInHz() {
        return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    public int getAudioChannelCount() {
        return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }
}
