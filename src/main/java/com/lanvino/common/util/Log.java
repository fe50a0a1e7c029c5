/*
 * Every public logging call funnels into log. log drops messages below the minimum level, appends
 * any throwable's stack, then prints to logcat and, when the file bit is set, hands the text to
 * writeToFiles. File writing needs both the file destination and a directory from setDirectory, in
 * either order, since writeToFiles does nothing while the directory is null. The directory and
 * both writers are shared state guarded by sLock, while the destinations and the level are
 * volatile fields read without it. The main file keeps one older generation, named by
 * LOG_FILE_OLD.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.BuildConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The application's log. Every message goes to logcat (destination {@link #DESTINATION_LOGCAT});
 * once file logging is started (see {@link LogConfigurator}) and the file destination is on, it is
 * also written to the log files in {@link #getDirectory(Context)}, which SendLog and the remote
 * debug console read. Info, warning and error messages also go to the simplified log file.
 */
public final class Log {

    /** Messages go to logcat. */
    static final int DESTINATION_LOGCAT = 1;
    /** Messages go to the log files. */
    static final int DESTINATION_FILE = 2;

    static final String LOG_DIRECTORY = "logs";
    static final String LOG_FILE = "log.txt";
    static final String LOG_FILE_OLD = "log.1.txt";
    static final String SIMPLIFIED_LOG_FILE = "simplified_log.txt";
    /** The current file is moved to {@link #LOG_FILE_OLD} when it grows past this size. */
    static final long MAX_FILE_SIZE = 5L * 1024 * 1024;

    /**
     * Guards sDirectory, sFileWriter and sSimplifiedWriter; every method that reads or replaces
     * them holds it.
     */
    private static final Object sLock = new Object();
    /**
     * A bit set of the DESTINATION_ constants. It starts with logcat only, so nothing reaches the
     * files until DESTINATION_FILE is added.
     */
    private static volatile int sDestinations = DESTINATION_LOGCAT;
    /**
     * The default until setMinLevel is called. It is VERBOSE (2) in debug builds, which keeps
     * everything, and DEBUG (3) in release builds, which drops verbose messages.
     */
    private static volatile int sMinLevel = BuildConfig.DEBUG ? android.util.Log.VERBOSE : android.util.Log.DEBUG;
    @Nullable
    private static File sDirectory;
    @Nullable
    private static BufferedWriter sFileWriter;
    @Nullable
    private static BufferedWriter sSimplifiedWriter;

    private Log() {
    }

    public static void v(String tag, String msg) {
        log(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable t) {
        log(android.util.Log.VERBOSE, tag, msg, t);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        log(android.util.Log.DEBUG, tag, msg, t);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable t) {
        log(android.util.Log.INFO, tag, msg, t);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        log(android.util.Log.WARN, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(android.util.Log.ERROR, tag, msg, t);
    }

    /**
     * The message is empty, so the text is a newline followed by the stack trace.
     */
    public static void e(String tag, Throwable t) {
        log(android.util.Log.ERROR, tag, "", t);
    }

    /**
     * Reports a state that must not happen: logged as an error with the caller's stack.
     */
    public static void fail(String tag, String msg) {
        // getCallerStackStr skips its own frame and this one, so the stack starts at the method
        // that called fail and has at most 10 frames.
        log(android.util.Log.ERROR, tag, "FAIL: " + msg + "\n" + getCallerStackStr(10), null);
    }

    public static void fail(String tag, String msg, Throwable t) {
        // The throwable's own stack is logged instead of the caller's.
        log(android.util.Log.ERROR, tag, "FAIL: " + msg, t);
    }

    /** Logs at debug level in debug builds only. */
    public static void inDebug(String tag, String msg) {
        // Still subject to the minimum level, which can drop debug messages.
        if (BuildConfig.DEBUG) {
            log(android.util.Log.DEBUG, tag, msg, null);
        }
    }

    /**
     * Logs a message of the native SDK. Its levels run from 0 (most severe) up: 0 and 1 are
     * errors, 2 warnings, 3 info, 4 debug and higher verbose.
     */
    public static void logNative(int level, String tag, String msg) {
        final int priority;
        // Negative levels also map to error. For example, level 2 gives WARN, and level 7 gives
        // VERBOSE.
        if (level <= 1) {
            priority = android.util.Log.ERROR;
        } else if (level == 2) {
            priority = android.util.Log.WARN;
        } else if (level == 3) {
            priority = android.util.Log.INFO;
        } else if (level == 4) {
            priority = android.util.Log.DEBUG;
        } else {
            priority = android.util.Log.VERBOSE;
        }
        log(priority, tag, msg, null);
    }

    /** True while messages are written to the log files. */
    public static boolean isLoggingEnabled() {
        synchronized (sLock) {
            // Read under sLock so the result agrees with the latest setDirectory.
            return sDirectory != null && (sDestinations & DESTINATION_FILE) != 0;
        }
    }

    /** Turns on one more destination ({@link #DESTINATION_LOGCAT} or {@link #DESTINATION_FILE}). */
    public static void addDestination(int destination) {
        // The bits are ORed in, so adding one twice changes nothing. With logcat on, adding
        // DESTINATION_FILE gives 3, which means both destinations.
        sDestinations |= destination;
    }

    /** Messages below this priority (an android.util.Log level) are dropped. */
    static void setMinLevel(int priority) {
        // Priorities compare as the ascending android.util.Log constants. For example, DEBUG (3)
        // drops verbose (2) messages and keeps debug and everything above.
        sMinLevel = priority;
    }

    /** Starts writing the log files into the given directory; null stops it. */
    static void setDirectory(@Nullable File directory) {
        synchronized (sLock) {
            // Open writers are closed first, so the next message reopens the files in the new
            // directory, or writes none when the directory is null.
            closeFile();
            closeSimplifiedFile();
            // An existing directory is used as it is. One that cannot be created turns file
            // writing off instead of failing on every write, and the warning goes straight to
            // logcat.
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                android.util.Log.w("Log", "Cannot create log directory " + directory);
                directory = null;
            }
            sDirectory = directory;
        }
    }

    /** Flushes and closes the log file; the next message opens it again. */
    public static void closeFile() {
        synchronized (sLock) {
            sFileWriter = close(sFileWriter);
        }
    }

    /** Flushes and closes the simplified log file; the next message opens it again. */
    public static void closeSimplifiedFile() {
        synchronized (sLock) {
            sSimplifiedWriter = close(sSimplifiedWriter);
        }
    }

    @NonNull
    public static String getDirectory(@NonNull Context context) {
        // Always the "logs" folder inside the app's files directory, whatever setDirectory was
        // given.
        return new File(context.getFilesDir(), LOG_DIRECTORY).getPath();
    }

    /**
     * The log files that exist, oldest first: bare names, or full paths on Good Dynamics builds.
     */
    @NonNull
    public static List<String> getFileList(@NonNull Context context) {
        final boolean fullPath = Utils.Build.isGoodDynamicsBuild(context);
        final List<String> files = new ArrayList<>();
        // The old file comes first, so the list runs oldest first. Missing files are left out, so
        // the list can be empty.
        for (String name : new String[]{LOG_FILE_OLD, LOG_FILE}) {
            File file = new File(getDirectory(context), name);
            if (file.isFile()) {
                files.add(fullPath ? file.getPath() : name);
            }
        }
        return files;
    }

    @NonNull
    public static String getSimplifiedFilePath(@NonNull Context context) {
        // The path is returned whether or not the file exists.
        return new File(getDirectory(context), SIMPLIFIED_LOG_FILE).getPath();
    }

    @NonNull
    public static String getStackTraceString(Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }

    /** The stack of the method that called the caller, at most {@code depth} frames, one a line. */
    @NonNull
    public static String getCallerStackStr(int depth) {
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        final StringBuilder builder = new StringBuilder();
        // frame 0 is this method, frame 1 the method that asks for its caller's stack
        for (int i = 2; i < stack.length && i < depth + 2; i++) {
            // Example: depth 10 takes frames 2 to 11, or fewer if the stack is shorter; depth 0
            // gives "".
            builder.append("    at ").append(stack[i]).append('\n');
        }
        return builder.toString();
    }

    private static void log(int priority, String tag, String msg, @Nullable Throwable t) {
        // The level test comes first, so dropped messages are never formatted.
        if (priority < sMinLevel) {
            return;
        }
        // A null message without a throwable becomes "null".
        final String text = t == null ? String.valueOf(msg) : msg + '\n' + android.util.Log.getStackTraceString(t);
        if ((sDestinations & DESTINATION_LOGCAT) != 0) {
            android.util.Log.println(priority, tag, text);
        }
        if ((sDestinations & DESTINATION_FILE) != 0) {
            writeToFiles(priority, tag, text);
        }
    }

    private static void writeToFiles(int priority, String tag, String text) {
        synchronized (sLock) {
            // If the file destination is on but there is no directory, the message goes only to
            // logcat, and only if that destination is on.
            if (sDirectory == null) {
                return;
            }
            // The level letter is the character at priority − 1: DEBUG (3) gives 'D', ERROR (6)
            // gives 'E' and ASSERT (7) gives 'A'. Higher priorities are capped at 7.
            final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + ' ' + "VVDIWEA".charAt(Math.min(priority, 7) - 1) + '/' + tag
                    + '(' + Thread.currentThread().getId() + "): " + text + '\n';
            try {
                // Rotation happens only when a writer is opened: at start, after closeFile, after
                // an error, or after the size check below.
                if (sFileWriter == null) {
                    File file = new File(sDirectory, LOG_FILE);
                    if (file.length() > MAX_FILE_SIZE) {
                        File old = new File(sDirectory, LOG_FILE_OLD);
                        // If the old file cannot be deleted and still exists, renaming is skipped.
                        // In that case, and when renaming fails, a warning is logged and writing
                        // continues into the current file.
                        if (!old.delete() && old.exists() || !file.renameTo(old)) {
                            android.util.Log.w("Log", "Cannot rotate " + file);
                        }
                    }
                    // Append mode, so a restart continues the existing file.
                    sFileWriter = new BufferedWriter(new FileWriter(file, true));
                }
                sFileWriter.write(line);
                // INFO, WARN, ERROR and ASSERT messages also go to the simplified file.
                if (priority >= android.util.Log.INFO) {
                    if (sSimplifiedWriter == null) {
                        sSimplifiedWriter = new BufferedWriter(new FileWriter(new File(sDirectory, SIMPLIFIED_LOG_FILE), true));
                    }
                    sSimplifiedWriter.write(line);
                }
                // Compares the size on disk, so characters still in the buffer are not counted.
                // Closing flushes them, and the next message then rotates the file.
                if (new File(sDirectory, LOG_FILE).length() > MAX_FILE_SIZE) {
                    sFileWriter = close(sFileWriter);
                }
            } catch (IOException e) {
                android.util.Log.w("Log", "Cannot write log file", e);
                sFileWriter = close(sFileWriter);
                sSimplifiedWriter = close(sSimplifiedWriter);
            }
        }
    }

    @Nullable
    private static BufferedWriter close(@Nullable BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                android.util.Log.w("Log", "Cannot close log file", e);
            }
        }
        return null;
    }
}
