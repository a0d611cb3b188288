/*
 * Level-gated wrappers around the Android Log class, plus a hook that receives every call carrying
 * a Throwable. LOG_LEVEL fixes at compile time which of the Log calls run; the hook is called
 * regardless of it.
 */
package com.renveto.clientapi.util;

import android.util.Log;

public final class LogUtility {
	public enum LogLevel {
		NONE,
		ERROR,
		WARNING,
		VERBOSE;

		/**
		 * True when this level is at least as verbose as the reference: with WARNING (ordinal 2)
		 * as this, ERROR (1) and WARNING qualify but VERBOSE (3) does not.
		 */
		public boolean qualifies(LogLevel reference) {
			return reference.ordinal() <= ordinal();
		}
	}

	/**
	 * NONE has ordinal 0, so only NONE qualifies and none of the Log calls below run.
	 */
	private static final LogLevel LOG_LEVEL = LogLevel.NONE;

	public static void log(String tag, String msg) {
		if (LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
			Log.i(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
			Log.d(tag, msg);
		}
	}

	public static void debug(String tag, Throwable tr) {
		debug(tag, "Error occured", tr);
	}

	public static void debug(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
			Log.d(tag, msg, tr);
		}
		// Runs outside the level check, so the hook still receives the throwable when output is
		// suppressed.
		reportThrowable(tag, LogLevel.VERBOSE, msg, tr);
	}

	public static void info(String tag, String msg) {
		if (LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
			Log.i(tag, msg);
		}
	}

	public static void info(String tag, Throwable tr) {
		info(tag, "Error occured", tr);
	}

	public static void info(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL.qualifies(LogLevel.VERBOSE)) {
			Log.i(tag, msg, tr);
		}
		reportThrowable(tag, LogLevel.VERBOSE, msg, tr);
	}

	public static void warn(String tag, Throwable tr) {
		warn(tag, "Error occured", tr);
	}

	public static void warn(String tag, String msg) {
		if (LOG_LEVEL.qualifies(LogLevel.WARNING)) {
			Log.w(tag, msg);
		}
	}

	public static void warn(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL.qualifies(LogLevel.WARNING)) {
			Log.w(tag, msg, tr);
		}
		reportThrowable(tag, LogLevel.WARNING, msg, tr);
	}

	public static void error(String tag, Throwable tr) {
		error(tag, "Error occured", tr);
	}

	public static void error(String tag, String msg) {
		if (LOG_LEVEL.qualifies(LogLevel.ERROR)) {
			Log.e(tag, msg);
		}
	}

	public static void error(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL.qualifies(LogLevel.ERROR)) {
			Log.e(tag, msg, tr);
		}
		reportThrowable(tag, LogLevel.ERROR, msg, tr);
	}

	/**
	 * Writes nothing to Log at any level; it only forwards the message to reportThrowable with a
	 * null throwable.
	 */
	public static void error_crash(String tag, String msg) {
		reportThrowable(tag, LogLevel.ERROR, msg, null);
	}

	public static void reportThrowable(String tag, LogLevel level, String msg, Throwable tr) {
	}
}
