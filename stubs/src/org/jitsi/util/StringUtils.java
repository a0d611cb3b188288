package org.jitsi.util;

/** Stand-in for libjitsi's StringUtils, which the served libjitsi lacks: only the check that JingleUtils calls. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
