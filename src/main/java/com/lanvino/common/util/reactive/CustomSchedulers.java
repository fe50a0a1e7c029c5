/*
 * Lazily creates one HandlerThread and a Scheduler on its looper, both held in static fields
 * shared by all callers. Both methods are synchronized on the class, so concurrent first calls
 * make only a single thread. After destroy, the next genericThreadWithLooper call starts a fresh
 * thread.
 */
package com.lanvino.common.util.reactive;

import android.os.HandlerThread;
import android.support.annotation.NonNull;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Schedulers of the application's own: one general thread with a looper, for work that needs a
 * looper off the main thread (such as connectivity callbacks). It is made on first use and ends
 * with {@link #destroy()}.
 */
public final class CustomSchedulers {

    private static HandlerThread sGenericThread;
    private static Scheduler sGenericScheduler;

    private CustomSchedulers() {
    }

    @NonNull
    public static synchronized Scheduler genericThreadWithLooper() {
        if (sGenericScheduler == null) {
            sGenericThread = new HandlerThread("GenericLooperThread");
            // The thread must be started before getLooper, which waits until the thread's looper
            // exists.
            sGenericThread.start();
            sGenericScheduler = AndroidSchedulers.from(sGenericThread.getLooper());
        }
        return sGenericScheduler;
    }

    /** Ends the looper thread; work still queued on it is dropped. */
    public static synchronized void destroy() {
        if (sGenericThread != null) {
            sGenericThread.quitSafely();
            sGenericThread = null;
            sGenericScheduler = null;
        }
    }
}
