/*
 * Tests the app's Log class writing to files: level filtering, the simplified file, reopening and
 * rotation. Each test points Log at a directory, writes through Log's level methods, and closes
 * the files before reading them back as UTF-8. Log keeps its settings statically, so tearDown
 * resets the directory and destroys Settings between tests.
 */
package com.lanvino.common.util;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the directory that Log keeps statically, so the next test starts without it.
        Log.setDirectory(null);
        Settings.get(mContext).destroy();
    }

    /**
     * At start the log files are written from info up; turning advanced logging on (as the remote
     * debug command "log advanced enable" does) adds the verbose lines.
     */
    @Test
    public void configuredLogWritesFilesAndAdvancedLoggingAddsDetail() throws IOException {
        // Applies the build configuration and stored settings; this turns logging on with info as
        // the lowest level written.
        LogConfigurator.INSTANCE.applyBuildConfigurationAndSettings(mContext);
        assertTrue(Log.isLoggingEnabled());
        Log.i("Tag", "info line");
        Log.d("Tag", "debug dropped");

        // Takes effect for the very next line, with no further configure call.
        Settings.get(mContext).set(ESetting.MaxLogging, true);
        Log.v("Tag", "verbose line");
        Log.closeFile();

        // Only the current log file exists; no rotated file was made.
        assertEquals(Collections.singletonList(Log.LOG_FILE), Log.getFileList(mContext));
        final String log = read(new File(Log.getDirectory(mContext), Log.LOG_FILE));
        assertTrue(log, log.contains("I/Tag(") && log.contains("info line"));
        assertTrue(log, log.contains("V/Tag(") && log.contains("verbose line"));
        // Debug stays out even though MaxLogging was set later, because the line was written
        // before the setting changed.
        assertFalse(log, log.contains("debug dropped"));
    }

    @Test
    public void levelsAndTheSimplifiedFile() throws IOException {
        // Sets the directory and the file destination by hand instead of through the configurator.
        Log.setDirectory(new File(Log.getDirectory(mContext)));
        Log.addDestination(Log.DESTINATION_FILE);
        // With DEBUG as the minimum, verbose is dropped and debug and above are written.
        Log.setMinLevel(android.util.Log.DEBUG);

        Log.v("Tag", "too detailed");
        Log.d("Tag", "debug line");
        Log.w("Tag", "warning line");
        Log.e("Tag", "error line", new IllegalStateException("boom"));
        Log.closeFile();
        Log.closeSimplifiedFile();

        final String log = read(new File(Log.getDirectory(mContext), Log.LOG_FILE));
        assertFalse(log.contains("too detailed"));
        assertTrue(log.contains("D/Tag(") && log.contains("debug line"));
        assertTrue(log.contains("W/Tag(") && log.contains("warning line"));
        // The exception passed to e() is written with its class name and message.
        assertTrue(log.contains("E/Tag(") && log.contains("java.lang.IllegalStateException: boom"));

        final String simplified = read(new File(Log.getSimplifiedFilePath(mContext)));
        // The simplified file holds warnings and errors but not debug lines.
        assertFalse(simplified.contains("debug line"));
        assertTrue(simplified.contains("warning line") && simplified.contains("error line"));

        // a closed file is opened again, in append mode, by the next message
        Log.i("Tag", "after close");
        Log.closeFile();
        final String reopened = read(new File(Log.getDirectory(mContext), Log.LOG_FILE));
        // Earlier lines are still there, which shows the reopen appended instead of truncating.
        assertTrue(reopened.contains("debug line") && reopened.contains("after close"));
    }

    @Test
    public void aLargeFileIsRotatedWhenReopened() throws IOException {
        final File dir = new File(Log.getDirectory(mContext));
        Log.setDirectory(dir);
        Log.addDestination(Log.DESTINATION_FILE);
        final File current = new File(dir, Log.LOG_FILE);
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(current, "rw")) {
            // Creates a current file one byte over MAX_FILE_SIZE before Log has opened it.
            file.setLength(Log.MAX_FILE_SIZE + 1);
        }

        // The first write opens the file, finds it too large and moves it aside before writing.
        Log.i("Tag", "fresh file");
        Log.closeFile();

        // getFileList lists the old file first, then the current one.
        assertEquals(java.util.Arrays.asList(Log.LOG_FILE_OLD, Log.LOG_FILE), Log.getFileList(mContext));
        // The oversized content moved unchanged into the old file.
        assertEquals(Log.MAX_FILE_SIZE + 1, new File(dir, Log.LOG_FILE_OLD).length());
        // The new line goes into the current file.
        assertTrue(read(current).contains("fresh file"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
