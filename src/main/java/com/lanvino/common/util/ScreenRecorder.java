/*
 * Records the device screen to a single MP4 file in the recording folder. All state lives in
 * static fields shared across the process. getCaptureIntent sets the file path, folder,
 * MediaRecorder and projection manager, then returns the system permission intent. Its result goes
 * to onCaptureRequest, which obtains the MediaProjection. startRecording then prepares the
 * recorder and mirrors the screen into it through a virtual display. Stopping, from stopRecording
 * or the projection's onStop callback, resets the recorder and drops the projection, so each new
 * recording needs a fresh capture grant. Preview and delete act on the saved file only while not
 * recording.
 */
package com.lanvino.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;

import com.lanvino.common.modules.BriaGraph;

public class ScreenRecorder {

    private static final String LOG_TAG = "ScreenRecorder";
    private static final String FILE_NAME = "screenrec";
    private static final String FILE_EXT = ".mp4";
    private static final String VIRTUAL_DISPLAY_NAME = "ScreenRecorder";
    /**
     * Encoder bit rate in bits per second: 1,500,000 is 1.5 Mbit/s.
     */
    private static final int VIDEO_BITRATE = 1500000;
    private static final int VIDEO_FPS = 15;
    private static final int VIDEO_WIDTH = 1080;
    /**
     * Portrait output size; setupMediaRecorder swaps it to 1920 by 1080 for landscape screens.
     */
    private static final int VIDEO_HEIGHT = 1920;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private static MediaRecorder sMediaRecorder;
    /**
     * Set once the recorder and projection manager exist. It is never cleared, so that setup runs
     * at most once per process.
     */
    private static boolean sIsInitialized = false;
    /**
     * True from a successful start until any stop path runs; the can* checks are based on it.
     */
    private static boolean sIsRecording = false;

    private static boolean isScreenLandscape;
    private static int sScreenDensity;
    private static int sVideoWidth;
    private static int sVideoHeight;
    private static MediaProjectionManager sProjectionManager;
    private static MediaProjection sMediaProjection;
    private static VirtualDisplay sVirtualDisplay;
    private static MediaProjectionCallback sMediaProjectionCallback;

    /**
     * Fixed on the first initialize call and reused after that, so every recording targets the
     * same file.
     */
    private static String sRecordingFilePath;

    /**
     * Creates the folder, MediaRecorder and projection manager once. If the folder cannot be
     * created, it returns false and leaves the flag unset, so the next call tries again.
     */
    private static boolean initializeRecorder(@NonNull Activity activity) {
        Log.d(LOG_TAG, "initializeRecorder [start]");
        if (!sIsInitialized) {
            Log.d(LOG_TAG, "Initializing screen recorder");

            initialize(activity);

            boolean created = RecordingUtils.createRecordingFolder(activity);
            if (!created) {
                Log.e(LOG_TAG, "Unable to create recording folder");
                return false;
            }

            Log.d(LOG_TAG, "Creating media recorder");
            sMediaRecorder = new MediaRecorder();

            Log.d(LOG_TAG, "Getting projection manager service");
            sProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            sIsInitialized = true;
            Log.d(LOG_TAG, "Screen recorder initialized");
        }
        Log.d(LOG_TAG, "initializeRecorder [end]");

        return sIsInitialized;
    }

    /**
     * Reads the display density and picks the video size by orientation. It then configures and
     * prepares the shared recorder for surface input, H.264 in MPEG-4, written to
     * sRecordingFilePath. Any exception is logged and gives false, which makes startRecording
     * reset the recorder.
     */
    private static boolean setupMediaRecorder(@NonNull Activity activity) {
        Log.d(LOG_TAG, "setupMediaRecorder [start]");
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            sScreenDensity = metrics.densityDpi;

            Log.d(LOG_TAG, "Screen width = " + display.getWidth());
            Log.d(LOG_TAG, "Screen height = " + display.getHeight());
            Log.d(LOG_TAG, "Screen rotation = " + display.getRotation());
            Log.d(LOG_TAG, "Screen orientation = " + display.getOrientation());
            Log.d(LOG_TAG, "Screen refresh rate = " + display.getRefreshRate());
            Log.d(LOG_TAG, "Screen density = " + sScreenDensity);

            // Only the aspect ratio decides the size: a 2400 by 1080 display counts as landscape
            // and records at 1920 by 1080, whatever its real resolution.
            if (display.getWidth() > display.getHeight()) {
                sVideoWidth = 1920;
                sVideoHeight = 1080;
            } else {
                sVideoWidth = VIDEO_WIDTH;
                sVideoHeight = VIDEO_HEIGHT;
            }

            sMediaRecorder.setOutputFile(sRecordingFilePath);
            sMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            sMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            sMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            sMediaRecorder.setVideoSize(sVideoWidth, sVideoHeight);
            sMediaRecorder.setVideoEncodingBitRate(VIDEO_BITRATE);
            sMediaRecorder.setVideoFrameRate(VIDEO_FPS);
            sMediaRecorder.prepare();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to configure media recorder", e);
            return false;
        }
        Log.d(LOG_TAG, "setupMediaRecorder [end]");
        return true;
    }

    /**
     * Needs the projection granted through onCaptureRequest; without it, nothing starts. The
     * virtual display uses the encoder's size and draws into the recorder's input surface, which
     * exists only after prepare, so setupMediaRecorder must run first.
     */
    private static boolean startScreenSharing(@NonNull Activity activity) {
        Log.d(LOG_TAG, "startScreenSharing [start]");
        if (sMediaProjection == null) {
            Log.d(LOG_TAG, "Invalid state, screen capture not allowed");
            return false;
        }

        Log.d(LOG_TAG, "Creating virtual display");
        sVirtualDisplay = sMediaProjection.createVirtualDisplay(
                VIRTUAL_DISPLAY_NAME,
                sVideoWidth,
                sVideoHeight,
                sScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                sMediaRecorder.getSurface(),
                null,
                null);

        Log.d(LOG_TAG, "Starting media recorder");
        sMediaRecorder.start();
        Log.d(LOG_TAG, "Media recorder started");
        sIsRecording = true;
        Log.d(LOG_TAG, "startScreenSharing [end]");
        return true;
    }

    /**
     * Releases the virtual display and, if the projection is still held, unregisters the callback
     * and stops the projection. Returns early when no display was ever created, leaving any
     * projection untouched.
     */
    private static void stopScreenSharing() {
        Log.d(LOG_TAG, "stopScreenSharing [start]");
        if (sVirtualDisplay == null) {
            Log.w(LOG_TAG, "Invalid state, virtual display not created");
            return;
        }
        Log.d(LOG_TAG, "Releasing virtual display");
        sVirtualDisplay.release();
        if (sMediaProjection != null) {
            Log.d(LOG_TAG, "Unregistering media projection callback");
            sMediaProjection.unregisterCallback(sMediaProjectionCallback);
            sMediaProjection.stop();
            sMediaProjection = null;
        }
        sIsRecording = false;
        Log.d(LOG_TAG, "stopScreenSharing [end]");
    }

    /**
     * Sets the output path only on the first call; later calls with another context keep the
     * original path.
     */
    public static void initialize(@NonNull Context context) {
        if (sRecordingFilePath == null) {
            Log.d(LOG_TAG, "initialize() context = " + context);
            sRecordingFilePath = RecordingUtils.getAbsolutePath(context, getFileName());
        }
    }

    public static boolean isCaptureAllowed() {
        return sMediaProjection != null;
    }

    /**
     * Returns null when setup failed, for example when the recording folder cannot be created. The
     * caller launches the intent and passes its result to onCaptureRequest.
     */
    public static Intent getCaptureIntent(@NonNull Activity activity) {
        Log.d(LOG_TAG, "getCaptureIntent");
        initialize(activity);
        if (initializeRecorder(activity)) {
            return sProjectionManager.createScreenCaptureIntent();
        }
        return null;
    }

    /**
     * Any result other than RESULT_OK leaves the projection null, so isCaptureAllowed stays false
     * and startRecording fails.
     */
    public static void onCaptureRequest(Activity activity, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onCaptureRequest, resultCode = " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            Log.d(LOG_TAG, "Registering media projection callback");
            sMediaProjectionCallback = new MediaProjectionCallback();
            // sProjectionManager is set by initializeRecorder, so getCaptureIntent must have
            // succeeded first.
            sMediaProjection = sProjectionManager.getMediaProjection(resultCode, data);
            sMediaProjection.registerCallback(sMediaProjectionCallback, null);
        }
    }

    public static boolean isRecording() {
        return sIsRecording;
    }

    /**
     * Checks the file on disk, so a file left by an earlier run counts once the path is set.
     */
    public static boolean hasRecording() {
        if (sRecordingFilePath == null) {
            Log.e(LOG_TAG, "Not initialized yet!");
            return false;
        }
        return Utils.fileExists(sRecordingFilePath);
    }

    public static String getRecordingFilePath() {
        return sRecordingFilePath;
    }

    public static boolean canStartRecording() {
        return !isRecording();
    }

    public static boolean canStopRecording() {
        return isRecording();
    }

    /**
     * Preview and delete need a saved file and no recording in progress.
     */
    public static boolean canPreviewRecording() {
        return hasRecording() && !isRecording();
    }

    public static boolean canDeleteRecording() {
        return canPreviewRecording();
    }

    public static boolean startRecording(@NonNull Activity activity) {
        Log.d(LOG_TAG, "startRecording");
        // The && chain stops at the first failing step. A failure during setup or sharing resets
        // the recorder so the next attempt can configure it again.
        if (!canStartRecording() || !initializeRecorder(activity)) {
            return false;
        }
        if (setupMediaRecorder(activity) && startScreenSharing(activity)) {
            return true;
        }
        sMediaRecorder.reset();
        return false;
    }

    /**
     * Stops and resets the recorder before tearing down the display and projection. Because
     * stopScreenSharing drops the projection, the next startRecording needs a new capture grant.
     * The stop button is hidden on every call, even when nothing was recording.
     */
    public static boolean stopRecording() {
        Log.d(LOG_TAG, "stopRecording");
        boolean success = canStopRecording();
        if (success) {
            Log.d(LOG_TAG, "Stopping media recorder");
            sMediaRecorder.stop();
            sMediaRecorder.reset();
            stopScreenSharing();
            sIsRecording = false;
            Log.d(LOG_TAG, "Media recorder stopped");
        }
        BriaGraph.INSTANCE.getScreenRecorderUI().hideStopButton();
        return success;
    }

    public static boolean previewRecording(@NonNull Activity activity) {
        Log.d(LOG_TAG, "previewRecording");
        boolean success = canPreviewRecording();
        if (success) {
            Log.d(LOG_TAG, "Creating view intent");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URI points to the same folder and file name as sRecordingFilePath. The read
            // grant lets the chosen viewer open a FileProvider content URI.
            intent.setDataAndType(RecordingUtils.getFileUri(activity, getFileName()), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
        }
        return success;
    }

    /**
     * Deletes only when preview would be allowed. Returns false while recording, when no file
     * exists, or when the deletion fails.
     */
    public static boolean deleteRecording() {
        Log.d(LOG_TAG, "deleteRecording");
        boolean success = canDeleteRecording();
        if (success) {
            success = Utils.deleteFile(sRecordingFilePath);
            if (success) {
                Log.d(LOG_TAG, "File deleted: " + sRecordingFilePath);
            } else {
                Log.e(LOG_TAG, "Unable to delete file: " + sRecordingFilePath);
            }
        }
        return success;
    }

    private static String getFileName() {
        return FILE_NAME + FILE_EXT;
    }

    /**
     * Runs when the projection stops without going through stopScreenSharing, which unregisters
     * this callback first. The projection is cleared before stopScreenSharing is called, so that
     * call skips the unregister and stop steps and only releases the virtual display if one
     * exists.
     */
    private static class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d(LOG_TAG, "onStop callback");
            if (sIsRecording) {
                sMediaRecorder.stop();
                sMediaRecorder.reset();
                sIsRecording = false;
                Log.d(LOG_TAG, "Media recorder stopped");
            }
            sMediaProjection = null;
            stopScreenSharing();
        }
    }
}
