/*
 * Finds native crash dump files, those whose names end in .dmp, in the directory set by
 * initFromContext, and lets callers test for them, save a system log beside each, report them and
 * delete them. Every public method lists the directory again through getDumpFiles, so the files on
 * disk are the only state besides the directory itself. initFromContext must run first; until it
 * does, the directory is null and every method sees no dumps. A dump's log is named after the
 * dump's full path plus ".logcat", so the log is never listed as a dump itself.
 */
package com.lanvino.common.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The minidump files (*.dmp) that the native crash handler writes into the application's files
 * folder after a native crash.
 */
public final class NativeCrashManager {

    private static final String TAG = "NativeCrashManager";
    private static final String DUMP_SUFFIX = ".dmp";
    private static final String SYSTEM_LOG_SUFFIX = ".logcat";

    /**
     * Null until initFromContext runs; getDumpFiles treats null as an empty directory.
     */
    @Nullable
    private static File sDumpDirectory;

    private NativeCrashManager() {
    }

    public static void initFromContext(@NonNull Context context) {
        sDumpDirectory = context.getFilesDir();
    }

    /** There are dump files of a native crash. */
    public static boolean checkIfCrashed() {
        return getDumpFiles().length > 0;
    }

    /** Like {@link #checkIfCrashed}, and deletes the dump files with their system logs. */
    public static boolean checkIfCrashedAndDeleteDumpFiles() {
        final File[] dumps = getDumpFiles();
        for (File dump : dumps) {
            delete(dump);
            // The log is deleted even when its dump could not be; delete skips files that do not
            // exist.
            delete(getSystemLogFile(dump));
        }
        // The answer comes from the listing taken before deleting, so it is true even when a
        // delete failed.
        return dumps.length > 0;
    }

    /** Saves the system log next to each dump file that has none yet. */
    public static void saveSystemLog(@NonNull Context context) {
        for (File dump : getDumpFiles()) {
            final File logFile = getSystemLogFile(dump);
            // Each dump gets its log only once, so a later call leaves the log from the first save
            // untouched.
            if (logFile.exists()) {
                continue;
            }
            try {
                // With "-d", logcat prints what it holds and exits, so the read loop below ends;
                // errors are merged into the same stream and land in the file too.
                final Process process = new ProcessBuilder("logcat", "-d", "-v", "time").redirectErrorStream(true).start();
                try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(logFile)) {
                    final byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                // A failure is logged and the loop goes on to the next dump.
                Log.e(TAG, "Cannot save the system log for " + dump.getName(), e);
            }
        }
    }

    /**
     * Hands the dump files to the HockeyApp crash service. No such service is reachable from this
     * build: the dumps are only logged and stay for the next check.
     */
    public static void handleDumpFiles(@NonNull Activity activity, String hockeyAppId) {
        for (File dump : getDumpFiles()) {
            Log.w(TAG, "Native crash dump " + dump.getName() + " not uploaded (app id " + hockeyAppId + ")");
        }
    }

    @NonNull
    private static File[] getDumpFiles() {
        if (sDumpDirectory == null) {
            return new File[0];
        }
        final File[] dumps = sDumpDirectory.listFiles((dir, name) -> name.endsWith(DUMP_SUFFIX));
        // listFiles gives null when the directory cannot be read; that becomes an empty array, so
        // callers can always take the length.
        return dumps == null ? new File[0] : dumps;
    }

    private static File getSystemLogFile(File dump) {
        return new File(dump.getPath() + SYSTEM_LOG_SUFFIX);
    }

    private static void delete(File file) {
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Cannot delete " + file);
        }
    }
}
