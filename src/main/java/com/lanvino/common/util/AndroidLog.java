/*
 * Forwards debug, info and warning calls unchanged to android.util.Log under the caller's tag; the
 * private constructor keeps the class from being instantiated.
 */
package com.lanvino.common.util;

/**
 * Logs straight to logcat, for code that runs before {@link Log} is configured or must not write
 * the log files.
 */
public final class AndroidLog {

    private AndroidLog() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
    }
}
