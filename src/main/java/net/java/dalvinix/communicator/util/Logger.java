package net.java.dalvinix.communicator.util;

import com.synozo.android.utils.LogUtility;

/** A logger per class that hands its lines to LogUtility (android.util.Log), tagged with the class's simple name. */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void info(Object message) {
        LogUtility.info(tag, String.valueOf(message));
    }

    public void error(Object message, Throwable throwable) {
        LogUtility.error(tag, String.valueOf(message), throwable);
    }
}
