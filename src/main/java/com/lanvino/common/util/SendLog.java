/*
 * Zips the app's log files, with the simplified log and the screen recording when asked, into one
 * bundle in the cache directory, then sends it by HTTP POST or through the system share chooser.
 * sendLog runs send on the heavy-work pool; send calls buildBundle, which takes its list from
 * getBundleFiles, and then post or share. Every outcome reaches the observer on the main thread as
 * exactly one of success, failure or canceled. cancel only sets a volatile flag, which the worker
 * reads between files, between upload chunks and before the chooser opens. setParams4SimplifiedLog
 * must come before sendLog for the server path to be taken.
 */
package com.lanvino.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends the log bundle: the log files (and the simplified log and the screen recording when
 * asked) packed into one zip file. The bundle goes to the customer's log server when that is
 * asked and its address is set ({@link #setParams4SimplifiedLog}); otherwise it is handed to the
 * share intent, so the user picks how to send it. The work runs off the main thread; the observer
 * hears the result on the main thread.
 */
public class SendLog {

    private static final String TAG = "SendLog";
    /**
     * Each send writes over the bundle left by the previous one.
     */
    static final String BUNDLE_NAME = "logs.zip";
    /**
     * Serves as both the connect timeout and the read timeout of the upload, 30 s each.
     */
    private static final int TIMEOUT_MS = 30000;

    private final Context mContext;
    private final String mUserName;
    private final String mDomain;
    private final String mUserAgent;
    private final boolean mSendSimplified;
    private final boolean mSendToCustomerServer;
    private final boolean mScreenRecording;

    @Nullable
    private ISendLogObserver mObserver;
    @Nullable
    private String mPostUrl;
    private String mCustomerDomain = "";
    private String mCustomerUser = "";
    private String mPostUserName = "";
    private String mPostPassword = "";
    /**
     * Volatile because cancel runs on another thread than the worker that reads the flag.
     */
    private volatile boolean mCanceled;

    public SendLog(@NonNull Context context, String userName, String domain, String userAgent,
                   boolean sendSimplified, boolean sendToCustomerServer, boolean screenRecording) {
        // The application context is kept, so a long send holds no activity.
        mContext = context.getApplicationContext();
        mUserName = userName;
        mDomain = domain;
        mUserAgent = userAgent;
        mSendSimplified = sendSimplified;
        mSendToCustomerServer = sendToCustomerServer;
        mScreenRecording = screenRecording;
    }

    public void setObserver(@Nullable ISendLogObserver observer) {
        mObserver = observer;
    }

    /** Where and as whom the bundle is posted to the customer's log server. */
    public void setParams4SimplifiedLog(String postUrl, String customerDomain, String customerUser,
                                        String userName, String password) {
        mPostUrl = postUrl;
        mCustomerDomain = customerDomain;
        mCustomerUser = customerUser;
        mPostUserName = userName;
        mPostPassword = password;
    }

    /** Stops a send that has not finished; the observer hears it was canceled. */
    public void cancel() {
        mCanceled = true;
    }

    public void sendLog() {
        // Cleared so that a cancel of an earlier send does not stop this one.
        mCanceled = false;
        if (!ThreadExecutors.scheduleHeavyWork(this::send)) {
            // The pool refused the task; the observer still hears a failure, with no message.
            notifyFailed(null);
        }
    }

    private void send() {
        final File bundle;
        try {
            bundle = buildBundle();
        } catch (IOException e) {
            Log.e(TAG, "Cannot build the log bundle", e);
            notifyFailed(null);
            return;
        }
        // buildBundle stops before the next file after a cancel, so the bundle may be partial; a
        // partial bundle is not sent.
        if (mCanceled) {
            notifyCanceled();
            return;
        }
        // The server path needs both the constructor flag and a non-empty URL; without a URL the
        // bundle is shared even when the server was asked for.
        if (mSendToCustomerServer && !TextUtils.isEmpty(mPostUrl)) {
            post(bundle);
        } else {
            share(bundle);
        }
    }

    /** The files of the bundle: the log files, then the simplified log, then the screen recording. */
    @NonNull
    List<File> getBundleFiles() {
        final List<File> files = new ArrayList<>();
        final String directory = Log.getDirectory(mContext);
        for (String name : Log.getFileList(mContext)) {
            File file = new File(name);
            // Names from the file list may be absolute or relative; relative ones are resolved in
            // the log directory.
            files.add(file.isAbsolute() ? file : new File(directory, name));
        }
        if (mSendSimplified) {
            File simplified = new File(Log.getSimplifiedFilePath(mContext));
            // The simplified log is added only when it exists as a file, while the log files are
            // added without a check.
            if (simplified.isFile()) {
                files.add(simplified);
            }
        }
        if (mScreenRecording && ScreenRecorder.hasRecording()) {
            files.add(new File(ScreenRecorder.getRecordingFilePath()));
        }
        return files;
    }

    @NonNull
    File buildBundle() throws IOException {
        final File bundle = new File(mContext.getCacheDir(), BUNDLE_NAME);
        final byte[] buffer = new byte[8192];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            for (File file : getBundleFiles()) {
                if (mCanceled) {
                    break;
                }
                // Entries carry only the file name, so the zip is flat. ZipOutputStream throws on
                // a duplicate entry name, and that, or a file that cannot be opened, fails the
                // whole bundle in send.
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
        }
        return bundle;
    }

    /**
     * Posts the bundle to the customer's log server, naming the customer's domain and user in
     * the query; the server's answer is the reference of the upload.
     */
    private void post(File bundle) {
        HttpURLConnection connection = null;
        try {
            final String url = mPostUrl + (mPostUrl.contains("?") ? "&" : "?")
                    + "domain=" + URLEncoder.encode(mCustomerDomain, "UTF-8")
                    + "&user=" + URLEncoder.encode(mCustomerUser, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/zip");
            if (!TextUtils.isEmpty(mUserAgent)) {
                connection.setRequestProperty("User-Agent", mUserAgent);
            }
            if (!TextUtils.isEmpty(mPostUserName)) {
                // Basic authentication of user:password, sent only when a user name is set.
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeBytes((mPostUserName + ":" + mPostPassword).getBytes(StandardCharsets.UTF_8)));
            }
            // Fixed-length mode declares the zip's size up front and streams the body without
            // buffering it all in memory.
            connection.setFixedLengthStreamingMode(bundle.length());
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(bundle)) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (mCanceled) {
                        notifyCanceled();
                        return;
                    }
                    out.write(buffer, 0, read);
                }
            }
            final int code = connection.getResponseCode();
            // Any 2xx code counts as success, so 200 and 204 pass; 302 or 404 fail, with the
            // server's reason phrase as the message.
            if (code / 100 != 2) {
                Log.w(TAG, "Log server answered " + code);
                notifyFailed(connection.getResponseMessage());
                return;
            }
            // The trimmed body is the reference; an empty body reaches the observer as null.
            final String refId = read(connection.getInputStream()).trim();
            notifySuccess(refId.isEmpty() ? null : refId);
        } catch (IOException e) {
            Log.e(TAG, "Cannot post the log bundle", e);
            notifyFailed(null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Hands the bundle to the share intent, addressed as the log of user@domain. */
    private void share(File bundle) {
        final Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), bundle);
        // The subject reads as application name, full version, " log: ", then user@domain from the
        // constructor.
        final Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, Utils.Build.getApplicationName(mContext) + " "
                        + Utils.Build.getFullVersion(mContext) + " log: " + mUserName + "@" + mDomain)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the application
        // context rather than an activity. The read grant is repeated on the chooser, so the app
        // the user picks can open the zip.
        final Intent chooser = Intent.createChooser(send, null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ThreadExecutors.scheduleForegroundWork(() -> {
            // A cancel that arrives after the bundle was built still wins here, before the chooser
            // shows.
            if (mCanceled) {
                deliverCanceled();
                return;
            }
            try {
                mContext.startActivity(chooser);
                if (mObserver != null) {
                    // Success with no reference only means the chooser opened; whether the user
                    // sent the zip is not known.
                    mObserver.onSendLogSuccess(null);
                }
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity can send the log", e);
                if (mObserver != null) {
                    mObserver.onSendLogFailed();
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        // Closes the given stream when done and decodes all of its bytes as UTF-8.
        try (InputStream input = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void notifySuccess(@Nullable String refId) {
        ThreadExecutors.scheduleForegroundWork(() -> {
            // The observer is read when the task runs on the main thread, so whichever observer is
            // set by then hears the result.
            if (mObserver != null) {
                mObserver.onSendLogSuccess(refId);
            }
        });
    }

    private void notifyFailed(@Nullable String message) {
        ThreadExecutors.scheduleForegroundWork(() -> {
            if (mObserver != null) {
                // A null message picks the callback without an argument.
                if (message == null) {
                    mObserver.onSendLogFailed();
                } else {
                    mObserver.onSendLogFailed(message);
                }
            }
        });
    }

    private void notifyCanceled() {
        ThreadExecutors.scheduleForegroundWork(this::deliverCanceled);
    }

    private void deliverCanceled() {
        if (mObserver != null) {
            mObserver.onSendLogCanceled();
        }
    }
}
