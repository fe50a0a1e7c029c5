/*
 * Manages recordings kept as .wav files in one folder per app on external storage, and provides
 * the storage paths the screen recorder uses. Paths are built in layers: the external storage
 * root, then an app-named folder, then a file name. Most file helpers resolve a name through
 * getAbsolutePath before acting on it. Finished recordings are named rec_<id>.wav and in-progress
 * ones rec_temp_<id>.wav; listing matches both, while bulk deletion skips temp files. deleteAll
 * shows a confirmation dialog whose positive button does the deleting, and upgradeFromBria copies
 * recordings from another folder into this one.
 */
package com.lanvino.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.ui.CreateDialogThreadCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public class RecordingUtils {

    private static final String LOG_TAG = "RecordingUtils";
    /**
     * Used only when the platform reports an empty external storage path.
     */
    private static final String DEFAULT_STORAGE_DIR = "/sdcard";
    private static final String FILE_EXT = ".wav";
    private static final String FILE_PREFIX_FINAL = "rec_";
    /**
     * This also starts with the final prefix, so the listing filter in getRecordingFiles matches
     * temp files too; deleteFiles checks this longer prefix to leave them in place.
     */
    private static final String FILE_PREFIX_TEMP = "rec_temp_";
    /**
     * Bounds the temp ids that deleteTempFiles sweeps: ids 0 through 3.
     */
    private static final int MAX_CALLS = 4;
    /**
     * Formats a whole number of kilobytes with grouping separators, e.g. 3417 becomes 3,417 KB.
     */
    private static final DecimalFormat sSizeFmt = new DecimalFormat("###,###,### KB");




    /**
     * Centers a short toast on screen instead of using the default position.
     */
    private static void showNotification(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Sums the byte lengths. The array must not be null, and an empty array gives 0.
     */
    private static long getTotalSizeBytes(File[] files) {
        long size = 0;
        for (File file : files)
            size += file.length();
        return size;
    }

    /**
     * Deletes every non-temp file in the array and returns a localized summary. The failure count
     * is appended on a second line only when at least one delete returned false or threw. Example:
     * 5 files, one of them temp and one failing, report 3 deleted and 1 failed.
     */
    private static String deleteFiles(@NonNull Context context, File[] recordingFiles) {
        Log.d(LOG_TAG, "deleteFiles()");
        int failedCount = 0;
        int deletedCount = 0;
        for (File f : recordingFiles) {
            // Temp files are skipped and counted neither as deleted nor as failed.
            if (f.getName().startsWith(FILE_PREFIX_TEMP))
                continue;

            boolean deleted;
            try {
                Log.d(LOG_TAG, "Deleting file: " + f.getPath());
                deleted = f.delete();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to delete file: " + f.getName());
                deleted = false;
            }

            if (deleted) {
                deletedCount++;
            } else {
                failedCount++;
            }
        }

        StringBuilder msg = new StringBuilder();
        msg.append(String.format(context.getString(R.string.msgDeletedRecordings), deletedCount));
        if (failedCount != 0) {
            msg.append("\n");
            msg.append(String.format(context.getString(R.string.msgFailedToDeleteRecordings), failedCount));
        }
        return msg.toString();
    }

    /**
     * Copies through a FileChannel transfer and reports success only when the number of bytes
     * transferred equals the source size. With keepDate, the target takes the source's
     * modification time. On an exception, reportCopyFailure decides between returning false and
     * rethrowing as an unchecked RuntimeException. A short transfer is logged only when
     * reportCopyFailure is set.
     */
    private static boolean copyFile(String fromPath, String toPath, boolean keepDate, boolean reportCopyFailure) {
        try {
            File fromFile = new File(fromPath);
            File toFile = new File(toPath);
            long fromFileModificationDate = fromFile.lastModified();
            FileChannel src = new FileInputStream(fromFile).getChannel();
            FileChannel dst = new FileOutputStream(toFile).getChannel();
            long size = src.size();
            // transferFrom may move fewer bytes than requested, so a short count is treated as
            // failure rather than retried.
            boolean isCopied = (dst.transferFrom(src, 0, size) == size);
            src.close();
            dst.close();
            if (keepDate) {
                toFile.setLastModified(fromFileModificationDate);
            }
            if (!isCopied && reportCopyFailure) {
                Log.e(LOG_TAG, "Error copying file: " + fromPath + " to file: " + toPath);
            }
            return isCopied;
        } catch (Exception e) {
            if (!reportCopyFailure) {
                return false;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Never throws on I/O errors; failures come back as false.
     */
    private static boolean copyFile(String fromPath, String toPath, boolean keepDate) {
        return copyFile(fromPath, toPath, keepDate, false);
    }

    private static boolean copyFile(String fromPath, String toPath) {
        return copyFile(fromPath, toPath, false, false);
    }

    /**
     * Lists the rec_*.wav files in the folder, temp files included. Returns null when the path is
     * not a directory or the listing throws, and an empty array when nothing matches, so callers
     * must handle both.
     */
    public static File[] getRecordingFiles(String folderPath) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(FILE_PREFIX_FINAL) && name.endsWith(FILE_EXT);
            }
        };

        File folder = Factories.getIOFactory().newFile(folderPath);
        File[] files;

        if (folder.isDirectory()) {
            try {
                files = folder.listFiles(filter);
            } catch (Exception e) {
                files = null;
            }
        } else {
            files = null;
        }

        return files;
    }

    public static File[] getRecordingFiles(@NonNull Context context) {
        return getRecordingFiles(getRecordingFolder(context));
    }

    public static void showErrorOfStartingRecord(Context context) {
        showNotification(context, context.getString(R.string.tCannotStartRecording));
    }

    /**
     * Falls back to DEFAULT_STORAGE_DIR when the platform path is empty.
     */
    public static String getExternalStoragePath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (TextUtils.isEmpty(path))
            path = DEFAULT_STORAGE_DIR;
        return path;
    }

    /**
     * Storage counts as available only when the external storage root itself is writable; the
     * recording folder is not checked.
     */
    public static boolean isStorageAvailable() {
        File file = Factories.getIOFactory().newFile(getExternalStoragePath());
        return file.canWrite();
    }

    /**
     * The folder name follows the application name, so each app keeps its own recording folder.
     */
    public static String getAppFolderName(@NonNull Context context) {
        return Utils.Build.getApplicationName(context);
    }

    /**
     * Example: root /storage/emulated/0 and name MyApp give /storage/emulated/0/MyApp.
     */
    public static String getRecordingFolder(String appFolderName) {
        return getExternalStoragePath() + File.separatorChar + appFolderName;
    }

    public static String getRecordingFolder(@NonNull Context context) {
        return getRecordingFolder(getAppFolderName(context));
    }

    public static String getAbsolutePath(@NonNull Context context, String fileName) {
        return getRecordingFolder(context) + File.separatorChar + fileName;
    }

    /**
     * Ensures the recording folder exists and holds a .nomedia marker, which keeps the media
     * scanner from indexing the recordings. Uses mkdir, so the storage root must already exist.
     * Returns false if the folder cannot be made or if creating the marker throws; an existing
     * marker is left as it is.
     */
    public static boolean createRecordingFolder(@NonNull Context context) {
        File folder = Factories.getIOFactory().newFile(getRecordingFolder(context));
        boolean success = false;
        try {
            success = folder.isDirectory();
            if (!success) {
                Log.d(LOG_TAG, "Creating folder: " + folder.getPath());
                success = folder.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!success) {
            Log.e(LOG_TAG, "Unable to create or access folder: " + folder.getPath());
        }

        if (success) {
            File file = Factories.getIOFactory().newFile(getRecordingFolder(context) + File.separator + ".nomedia");
            try {
                if (!file.exists()) {
                    Log.d(LOG_TAG, "Creating test file: " + file.getPath());
                    file.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }

            if (!success) {
                Log.e(LOG_TAG, "Unable to create or access file: " + file.getPath());
            }
        }

        return success;
    }

    /**
     * Returns true when there is no directory to remove. File.delete removes a directory only when
     * it is empty, so any remaining file makes this return false and log an error.
     */
    public static boolean removeRecordingFolder(@NonNull Context context) {
        File folder = Factories.getIOFactory().newFile(getRecordingFolder(context));
        boolean success;
        try {
            success = !folder.isDirectory();
            if (!success) {
                Log.d(LOG_TAG, "Removing folder: " + folder.getPath());
                success = folder.delete();
            }
        } catch (Exception e) {
            success = false;
        }

        if (!success) {
            Log.e(LOG_TAG, "Unable to remove folder: " + folder.getPath());
        }
        return success;
    }

    /**
     * Counts the recordings and their total size, then asks for confirmation in a dialog. Returns
     * false with a toast when there is nothing to delete. Returns true as soon as the dialog is
     * shown, before anything has been deleted.
     */
    public static boolean deleteAll(Context context) {
        Log.d(LOG_TAG, "deleteAll()");
        File[] files = RecordingUtils.getRecordingFiles(context);
        int numberOfCalls = (files != null) ? files.length : 0;
        if (numberOfCalls == 0) {
            showNotification(context, context.getString(R.string.msgNoRecordingsAvailable));
            return false;
        }

        final long size = getTotalSizeBytes(files);
        // Integer division truncates to whole kilobytes: 3,500,000 bytes becomes 3417, shown as
        // 3,417 KB.
        String sizeStr = sSizeFmt.format(size / 1024);
        String message = String.format(context.getString(R.string.msgTotalRecordings), numberOfCalls, sizeStr);
        String question = context.getString(R.string.msgAreYouSureToDeleteAll);

        String title = context.getString(R.string.tDeleteRecordings);

        // Create the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message + "\n\n" + question)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.tYes),
                        (dialog, which) -> {
                            // Lists again at click time, so the deletion acts on the folder as it
                            // is then, not on the array counted above.
                            File[] files1 = RecordingUtils.getRecordingFiles(context);
                            int numberOfCalls1 = (files1 != null) ? files1.length : 0;
                            if (numberOfCalls1 != 0) {
                                String msg = RecordingUtils.deleteFiles(context, files1);
                                showNotification(context, msg);
                            }

                            // Runs even when no files were found. It fails and logs if the folder
                            // still holds anything.
                            removeRecordingFolder(context);
                        });
        CreateDialogThreadCheck.check();
        builder.create().show();
        return true;
    }

    /**
     * Example: callLogId 2 gives rec_temp_2.wav, while getFileNameFromCallLogId(2) gives
     * rec_2.wav.
     */
    public static String getTempFileName(int callLogId) {
        return FILE_PREFIX_TEMP + callLogId + FILE_EXT;
    }

    public static String getTempFileAbsolutePath(@NonNull Context context, int callLogId) {
        return getAbsolutePath(context, getTempFileName(callLogId));
    }

    public static String getFileNameFromCallLogId(int callLogId) {
        return FILE_PREFIX_FINAL + callLogId + FILE_EXT;
    }

    /**
     * Renames this call's temp file to newFileName in the same folder. Returns false for an empty
     * name, a missing temp file, or a rename that fails or throws. It does not check whether the
     * destination already exists.
     */
    public static boolean renameTempFile(@NonNull Context context, int callLogId, String newFileName) {
        if (TextUtils.isEmpty(newFileName)) {
            Log.e(LOG_TAG, "newFileName is empty");
            return false;
        }

        boolean success;
        try {
            File tempFile = Factories.getIOFactory().newFile(getTempFileAbsolutePath(context, callLogId));
            File destFile = Factories.getIOFactory().newFile(getAbsolutePath(context, newFileName));
            if (tempFile.isFile()) {
                success = tempFile.renameTo(destFile);
                if (!success)
                    Log.e(LOG_TAG, "Unable to rename recording file: " + tempFile.getName());
            } else {
                success = false;
            }
        } catch (Exception e) {
            success = false;
            Log.e(LOG_TAG, "Unable to rename recording file", e);
        }
        return success;
    }

    /**
     * Returns the file only when it exists as a regular file. An empty name, a missing file, a
     * directory, or a check that throws all give null.
     */
    @Nullable
    public static File getFile(@NonNull Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        String absolutePath = getAbsolutePath(context, fileName);
        File file = Factories.getIOFactory().newFile(absolutePath);
        boolean exists = false;
        try {
            exists = file.isFile();
        } catch (Exception e) {
        }
        return exists ? file : null;
    }

    /**
     * Performs the same check as getFile and returns the outcome as a boolean.
     */
    public static boolean fileExists(@NonNull Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        String absolutePath = getAbsolutePath(context, fileName);
        File file = Factories.getIOFactory().newFile(absolutePath);
        boolean exists = false;
        try {
            exists = file.isFile();
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * Deletes only a regular file. A missing file, a directory, or an exception gives false
     * without logging.
     */
    public static boolean deleteFile(@NonNull Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        String absolutePath = getAbsolutePath(context, fileName);
        File file = Factories.getIOFactory().newFile(absolutePath);
        boolean success = false;
        try {
            if (file.isFile()) {
                success = file.delete();
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Does nothing when the storage root is not writable. deleteFiles keeps temp files, and the
     * folder is removed only when at least one recording was listed.
     */
    public static void deleteAllRecordings(@NonNull Context context, boolean deleteFolder) {
        Log.d(LOG_TAG, "deleteAllRecordings()");
        if (!isStorageAvailable()) {
            return;
        }
        File[] files = RecordingUtils.getRecordingFiles(context);
        int numberOfCalls = (files != null) ? files.length : 0;
        if (numberOfCalls != 0) {
            Log.d(LOG_TAG, "Deleting " + numberOfCalls + " recording files");
            RecordingUtils.deleteFiles(context, files);

            if (deleteFolder) {
                removeRecordingFolder(context);
            }
        }
    }

    public static void deleteAllRecordings(@NonNull Context context) {
        deleteAllRecordings(context, true);
    }

    /**
     * Tries every temp name for ids 0 to MAX_CALLS - 1, so a temp file for any other id stays.
     * Missing files make deleteFile return false and are otherwise ignored.
     */
    public static void deleteTempFiles(@NonNull Context context) {
        Log.d(LOG_TAG, "deleteTempFiles()");
        if (!isStorageAvailable()) {
            return;
        }
        for (int i = 0; i < MAX_CALLS; i++) {
            deleteFile(context, getTempFileName(i));
        }
    }

    /**
     * Copies every rec_*.wav file from the folder named briaFolderName under the storage root into
     * this app's folder, keeping the names; FileOutputStream truncates any same-named target.
     * Returns false if storage is not writable or the source cannot be listed. An empty source
     * folder gives true.
     */
    public static boolean upgradeFromBria(@NonNull Context context, String briaFolderName) {
        Log.d(LOG_TAG, "upgradeFromBria()");
        if (!isStorageAvailable()) {
            return false;
        }
        File[] files = RecordingUtils.getRecordingFiles(getRecordingFolder(briaFolderName));
        if (files == null) {
            return false;
        }
        createRecordingFolder(context);
        boolean success = true;
        for (File file : files) {
            String fileName = file.getName();
            String fromPath = file.getAbsolutePath();
            String toPath = getAbsolutePath(context, fileName);
            Log.d(LOG_TAG, "Copying file: " + fromPath + " to file: " + toPath);
            // The &= keeps copying after a failure, so one bad file does not stop the rest but
            // still makes the result false.
            success &= copyFile(fromPath, toPath);
        }

        return success;
    }

    /**
     * Reads the duration metadata in milliseconds, giving 0 when the file has none, and releases
     * the retriever afterwards.
     */
    public static int getDurationMillis(@NonNull Context context, @NonNull String fileName) {
        int durationMs = 0;
        String absolutePath = getAbsolutePath(context, fileName);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(absolutePath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null) {
            durationMs = Integer.valueOf(duration);
        }
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            Log.w(LOG_TAG, "getDurationMillis - release failed: " + e);
        }
        return durationMs;
    }

    /**
     * From Android N on, the file is exposed through a FileProvider whose authority is the package
     * name, which must match the provider the app declares. Older versions get a plain file URI.
     */
    @Nullable
    public static Uri getFileUri(@NonNull Context context, @NonNull String fileName) {
        File file = Factories.getIOFactory().newFile(getAbsolutePath(context, fileName));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName(), file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static int getMaxCalls() {
        return MAX_CALLS;
    }

    /**
     * Returns its argument plus one: 4 gives 5.
     */
    public static int testMethod2(int test)
    {
        int zone = 1;
        zone += test;

        return zone;
    }
}
