// Stand-in for m4m's media file info (m4m, a video transcoder, is not served): read with Android's MediaExtractor.
package org.m4m;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;

import java.io.IOException;

public class MediaFileInfo {
    private final AndroidMediaObjectFactory factory;
    private long durationUs;
    private int rotation;
    private AudioFormat audio;
    private VideoFormat video;

    public MediaFileInfo(AndroidMediaObjectFactory factory) {
        this.factory = factory;
    }

    public void setUri(Uri uri) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            String s = uri.getString();
            if (s.startsWith("/")) extractor.setDataSource(s);
            else extractor.setDataSource(factory.getContext(), android.net.Uri.parse(s), null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (f.containsKey(MediaFormat.KEY_DURATION)) durationUs = Math.max(durationUs, f.getLong(MediaFormat.KEY_DURATION));
                if (mime.startsWith("audio/") && audio == null) audio = new AudioFormatAndroid(mime,
                        f.getInteger(MediaFormat.KEY_SAMPLE_RATE), f.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                if (mime.startsWith("video/") && video == null) {
                    video = new VideoFormatAndroid(mime, f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT));
                    if (f.containsKey(MediaFormat.KEY_ROTATION)) rotation = f.getInteger(MediaFormat.KEY_ROTATION);
                }
            }
        } finally {
            extractor.release();
        }
    }

    public long getDurationInMicroSec() {
        return durationUs;
    }

    public int getRotation() {
        return rotation;
    }

    public AudioFormat getAudioFormat() {
        return audio;
    }

    public VideoFormat getVideoFormat() {
        return video;
    }
}
