package org.jitsi.service.neomedia;

import java.util.Locale;

/**
 * Stand-in for libjitsi's MediaType, which the served libjitsi lacks: the media types of a
 * session, named in lower case as in SDP and Jingle ("audio", "video", "data").
 */
public enum MediaType {
    AUDIO, VIDEO, DATA;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }

    /** Throws IllegalArgumentException for a name that is no media type. */
    public static MediaType parseString(String mediaTypeName) {
        for (MediaType value : values()) {
            if (value.toString().equals(mediaTypeName)) {
                return value;
            }
        }
        throw new IllegalArgumentException(mediaTypeName + " is not a media type");
    }
}
