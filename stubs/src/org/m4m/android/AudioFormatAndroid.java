// Stand-in for m4m's Android audio format (m4m, a video transcoder, is not served).
package org.m4m.android;

import android.media.MediaFormat;

import org.m4m.AudioFormat;

public class AudioFormatAndroid extends AudioFormat {
    public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
        super(MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount));
    }

    public void setAudioBitrateInBytes(int bitRate) {
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    }

    public void setAudioProfile(int profile) {
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
    }
}
