// Stand-in for m4m's Android video format (m4m, a video transcoder, is not served).
package org.m4m.android;

import android.media.MediaFormat;

import org.m4m.VideoFormat;

public class VideoFormatAndroid extends VideoFormat {
    public VideoFormatAndroid(String mimeType, int width, int height) {
        super(MediaFormat.createVideoFormat(mimeType, width, height));
    }

    public void setVideoBitRateInKBytes(int kbytes) {
        format.setInteger(MediaFormat.KEY_BIT_RATE, kbytes * 1024 * 8);
    }

    public void setVideoFrameRate(int frameRate) {
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    }

    public void setVideoIFrameInterval(int seconds) {
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, seconds);
    }
}
