/*
 * Static wrappers around android.util.Log that write only when the configured
 * ApplicationConstants.LOG_LEVEL qualifies for the level a method asks for, checked through
 * LogLevel.qualifies. The log, debug and info methods all ask for VERBOSE, warn asks for WARNING
 * and error asks for ERROR. Every overload that takes a Throwable also passes it to
 * reportThrowable after the gated write, whether or not anything was written. The two-argument
 * Throwable overloads delegate with a fixed message.
 */
package com.synozo.android.utils;

import android.util.Log;

import com.synozo.android.constants.ApplicationConstants;

public final class LogUtility {
    private static final boolean REPORT_THROWABLE_OFF = true;

    public static void log(String tag, String message) {
        // Although this writes at info priority, it is gated on VERBOSE, so it stays silent unless
        // the configured level is VERBOSE.
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
            Log.i(tag, message);
        }
    }

    public static void log(String tag, Integer message) {
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
            Log.i(tag, StringUtility.valueOf(message));
        }
    }

    public static void debug(String tag, String message) {
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
            Log.d(tag, message);
        }
    }

    public static void debug(final String tag, Throwable throwable) {
        debug(tag, "Error occured", throwable);
    }

    public static void debug(final String tag, final String message, Throwable throwable) {
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
            Log.d(tag, message, throwable);
        }
        // This call sits outside the level check, so reporting happens even when the configured
        // level suppresses the log line.
        reportThrowable(tag, LogLevel.VERBOSE, message, throwable);
    }

    public static void info(String tag, String message) {
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
            Log.i(tag, message);
        }
    }

    public static void info(final String tag, Throwable throwable) {
        info(tag, "Error occured", throwable);
    }

    public static void info(final String tag, final String message, Throwable throwable) {
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
            Log.i(tag, message, throwable);
        }
        reportThrowable(tag, LogLevel.VERBOSE, message, throwable);
    }

    public static void warn(final String tag, Throwable throwable) {
        warn(tag, "Error occured", throwable);
    }

    public static void warn(String tag, String message) {
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.WARNING)) {
            Log.w(tag, message);
        }
    }

    public static void warn(final String tag, final String message, Throwable throwable) {
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.WARNING)) {
            Log.w(tag, message, throwable);
        }
        reportThrowable(tag, LogLevel.WARNING, message, throwable);
    }

    public static void error(final String tag, Throwable throwable) {
        error(tag, "Error occured", throwable);
    }

    public static void error(String tag, String message) {
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.ERROR)) {
            Log.e(tag, message);
        }
    }

    public static void error(final String tag, final String message, Throwable throwable) {
        if (ApplicationConstants.LOG_LEVEL.qualifies(LogLevel.ERROR)) {
            Log.e(tag, message, throwable);
        }
        reportThrowable(tag, LogLevel.ERROR, message, throwable);
    }

    public static void error_crash(final String tag, final String message) {
        // Writes nothing to Log; it only reports, and passes a null throwable.
        reportThrowable(tag, LogLevel.ERROR, message, null);
    }

    public static void reportThrowable(final String tag, final LogLevel level, final String message, final Throwable throwable) {
    }

    /**
     * Order matters because qualifies compares ordinals: NONE is 0, ERROR 1, WARNING 2 and VERBOSE
     * 3. A new constant's position decides what it lets through.
     */
    public enum LogLevel {

        NONE, ERROR, WARNING, VERBOSE;

        /**
         * Does the log level qualify to log at the provided level.
         *
         * @param logLevel the log level to log.
         * @return true if the log level qualifies to log at the specified
         * level, false otherwise.
         */
        public boolean qualifies(final LogLevel logLevel) {
            // Example: a configured WARNING asked for ERROR gives 2 >= 1, which is true; asked for
            // VERBOSE it gives 2 >= 3, which is false. NONE qualifies only for NONE, which no
            // method asks for, so it silences all output.
            return compareTo(logLevel) >= 0;
        }
    }
}
