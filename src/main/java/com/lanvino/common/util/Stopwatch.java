/*
 * Records elapsedRealtime when built, and when stopped logs the difference under its name.
 */
package com.lanvino.common.util;

import android.os.SystemClock;

/**
 * Measures how long a named piece of work takes: started when made, logged when stopped.
 */
public class Stopwatch {

    private static final String TAG = "Stopwatch";

    private final String mName;
    private final long mStart;

    public Stopwatch(String name) {
        mName = name;
        mStart = SystemClock.elapsedRealtime();
    }

    /** Logs the time since the stopwatch was made and returns it in milliseconds. */
    public long stop() {
        // elapsedRealtime keeps counting during deep sleep; stop may be called again and always
        // measures from construction.
        final long elapsed = SystemClock.elapsedRealtime() - mStart;
        Log.d(TAG, mName + " took " + elapsed + " ms");
        return elapsed;
    }
}
