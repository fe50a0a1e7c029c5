/*
 * Wraps a main-thread Handler and three executors that are made when the class loads; no method
 * here shuts them down. Each schedule call returns false instead of throwing when the work is
 * refused. Handler.post fails once the main looper is quitting, and an executor's rejection is
 * logged.
 */
package com.lanvino.common.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where work runs: foreground work on the main thread; light work (short tasks) on a small pool;
 * heavy work (long tasks such as I/O) on its own pool so it never holds up light work; general
 * work on one thread, in the order it was scheduled (so SDK events keep their order). Each
 * schedule method returns false when the work was not accepted.
 */
public final class ThreadExecutors {

    private static final String TAG = "ThreadExecutors";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two threads, whatever the device.
     */
    private static final ExecutorService sLightExecutor = Executors.newFixedThreadPool(2, new NamedThreadFactory("LightWork"));
    /**
     * At least two threads even on a one-core device; an eight-core device gets eight.
     */
    private static final ExecutorService sHeavyExecutor = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), new NamedThreadFactory("HeavyWork"));
    /**
     * With one thread, tasks run strictly one after another, in the order they were scheduled.
     */
    private static final ExecutorService sWorkExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Work"));

    private ThreadExecutors() {
    }

    public static boolean scheduleForegroundWork(@NonNull Runnable work) {
        return sMainHandler.post(work);
    }

    public static boolean scheduleForegroundWork(@NonNull Runnable work, int delayMs) {
        // The delay is counted from now on the main looper; the return value only says the post
        // was queued.
        return sMainHandler.postDelayed(work, delayMs);
    }

    public static boolean scheduleLightWork(@NonNull Runnable work) {
        return execute(sLightExecutor, work);
    }

    public static boolean scheduleHeavyWork(@NonNull Runnable work) {
        return execute(sHeavyExecutor, work);
    }

    public static boolean scheduleWork(@NonNull Runnable work) {
        return execute(sWorkExecutor, work);
    }

    private static boolean execute(ExecutorService executor, Runnable work) {
        try {
            executor.execute(work);
            return true;
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Work rejected", e);
            return false;
        }
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final String mName;
        private final AtomicInteger mCount = new AtomicInteger();

        NamedThreadFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            // Threads are numbered per pool from 1, for example "HeavyWork-1" and then
            // "HeavyWork-2".
            return new Thread(runnable, mName + "-" + mCount.incrementAndGet());
        }
    }
}
