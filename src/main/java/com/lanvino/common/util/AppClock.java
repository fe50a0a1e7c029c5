/*
 * Records the elapsed-realtime value at start in a volatile field, so a write on one thread is
 * seen by reads on others.
 */
package com.lanvino.common.util;

import android.os.SystemClock;

/**
 * The application clock: the moment the application started.
 */
public final class AppClock {

    private static volatile long sStartTime;

    private AppClock() {
    }

    /** Starts the clock at the current time since boot. */
    public static void start() {
        sStartTime = SystemClock.elapsedRealtime();
    }
}
