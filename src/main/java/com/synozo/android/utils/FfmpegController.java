/*
 * Fills a Clip's duration and bitrate from the file's metadata. A field is left untouched when the
 * file reports no value for it.
 */
package com.synozo.android.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the duration and bitrate of a video clip with the platform's media metadata reader.
 */
public class FfmpegController {

    public void getInfo(Context context, Clip clip) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(clip.path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (duration != null) {
                // Converts milliseconds to seconds, e.g. "65400" becomes 65.4.
                clip.duration = Long.parseLong(duration) / 1000.0;
            }
            if (bitrate != null) {
                // Converts bit/s to kbit/s with truncation, e.g. 1500000 becomes 1500.
                clip.videoBitrate = (int) (Long.parseLong(bitrate) / 1000);
            }
        } finally {
            // Runs in finally, so the reader is released even when a file fails.
            retriever.release();
        }
    }
}
