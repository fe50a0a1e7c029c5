/*
 * Chains itself in front of the default uncaught-exception handler. register installs it once,
 * uncaughtException records the crash and then delegates, and the check methods read or delete the
 * mark file in the app's files directory on a later start.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The application's own crash handler. When a thread dies of an uncaught exception it logs the
 * exception, closes the log files so nothing is lost, writes a crash mark (with the stack trace)
 * and asks for the log to be sent on the next start; then the previous handler ends the process
 * as usual. The next start reads the mark.
 */
public final class CpcExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CpcExceptionHandler";
    static final String CRASH_MARK = "crash.mark";

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPrevious;

    private CpcExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        mContext = context;
        mPrevious = previous;
    }

    /** Installs the handler in front of the current default handler. */
    public static void register(@NonNull Context context) {
        final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Returns early if already installed, so repeated calls never chain the handler to itself
        // and record a crash twice.
        if (current instanceof CpcExceptionHandler) {
            return;
        }
        // The application context outlives any activity, so the handler keeps no activity alive.
        Thread.setDefaultUncaughtExceptionHandler(new CpcExceptionHandler(context.getApplicationContext(), current));
    }

    /** The application crashed since the mark was last reset. */
    public static boolean checkIfCrashed(@NonNull Context context) {
        return getMark(context).exists();
    }

    /** Like {@link #checkIfCrashed}, and removes the mark, so a crash is reported once. */
    public static boolean checkIfCrashedAndResetStatus(@NonNull Context context) {
        final File mark = getMark(context);
        final boolean crashed = mark.exists();
        // If the delete fails, the method still returns true and the mark stays, so the next check
        // reports the same crash again.
        if (crashed && !mark.delete()) {
            Log.w(TAG, "Cannot delete " + mark);
        }
        return crashed;
    }

    private static File getMark(Context context) {
        return new File(context.getFilesDir(), CRASH_MARK);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
            Log.closeFile();
            Log.closeSimplifiedFile();
            // FileWriter truncates the file, so the mark holds only the latest crash's trace.
            try (FileWriter writer = new FileWriter(getMark(mContext))) {
                writer.write(Log.getStackTraceString(throwable));
            }
            Utils.setAutoSendLog(mContext, true);
        } catch (IOException | RuntimeException e) {
            android.util.Log.e(TAG, "Cannot record the crash", e);
        } finally {
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, throwable);
            }
        }
    }
}
