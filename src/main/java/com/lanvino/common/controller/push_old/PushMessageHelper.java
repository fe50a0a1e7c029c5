/*
 * Handles incoming push messages and the push token. consume parses a message from a Firebase
 * RemoteMessage or a Bundle. It accepts the message only when it is flagged as Firebase or its
 * sender matches the configured project id, then passes the bundle to PushMessageDispatcher and
 * makes sure the controllers service is running. The token helpers fetch a token from FCM or GCM
 * with retries, store it in settings with the app version code, and treat a stored token as
 * missing once that version changes. Tokens saved before app initialisation completes wait in
 * static fields until saveExistingPushToken writes them.
 */
package com.lanvino.common.controller.push_old;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.Single;

import java.io.IOException;
import java.util.Random;

public final class PushMessageHelper {

    private static final String TAG = "PushMessageHelper";
    /**
     * Refreshed from ControllersService.get() on each startComponents call.
     */
    private static volatile boolean serviceLaunched;

    private static final Random RANDOM = new Random();

    /**
     * With five attempts and a base wait of 2000 ms plus up to 999 ms of jitter, doubling each
     * time, a base of 2500 gives waits of 2500, 5000, 10000 and 20000 ms, 37.5 s in all, with no
     * wait after the last attempt.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * Token and version held for saveExistingPushToken; a version of 0 or an empty token means
     * nothing is pending.
     */
    private static String savedPushToken = "";
    private static int savedVersionCode = 0;

    /**
     * Scope passed to InstanceID.getToken on the GCM path.
     */
    private static final String PUSH_SCOPE = "GCM";

    public static void consume(@Nullable String from,
                                      @Nullable RemoteMessage firebaseMessage,
                                      @Nullable Bundle bundle,
                                      @NonNull final Context context,
                                      boolean isFromFirebase) {
        Log.d(TAG, "consume [start]");
        ParsedPushMessage parsedPushMessage = null;

        // A RemoteMessage takes precedence; the bundle is parsed only when no RemoteMessage is
        // given.
        if (firebaseMessage != null) {
            parsedPushMessage = ParsedPushMessage.parseFromRemoteMessage(firebaseMessage);
        } else if (bundle != null){
            parsedPushMessage = ParsedPushMessage.parseFromBundle(bundle);
        }

        // In debug mode a message that could not be parsed fails here.
        if (ClientConfig.get().isDebugMode()) {
            Preconditions.checkNotNull(parsedPushMessage, "Failed to get the parsed push message");
        }

        Log.i(TAG, "Parsed push message: " + parsedPushMessage);

        Bundle modifiedBundle = parsedPushMessage.toBundle(true);

        // String.valueOf keeps the comparison free of nulls by turning a missing sender or project
        // id into "null".
        String fcmSender = String.valueOf(firebaseMessage != null ? firebaseMessage.getFrom() : from);
        // Accepted when the caller flags it as Firebase or the sender equals the configured
        // project id.
        boolean isFirebaseSender = isFromFirebase || String.valueOf(getProjectId()).equals(fcmSender);

        // Messages arriving should be from our GCM/FCM sender.
        if (isFirebaseSender) {

            /* Dispatch pushed message: */
            PushMessageDispatcher.INSTANCE.dispatch(modifiedBundle);

            Log.i(TAG, "Dispatching message...");

            startComponents(context, parsedPushMessage);

        } else {
            Log.e(TAG, "Unknown sender: projectID: " + getProjectId() + " , from: " + fcmSender);
            Log.e(TAG, "Ignoring the Push notification");
        }

        Log.d(TAG, "consume [end]");
    }

    /**
     * A case-sensitive match: only exactly "fcm" selects Firebase, and any other value, including
     * "FCM", selects the GCM path.
     */
    public static boolean isFirebaseEnabled(){
        String pushType = BriaGraph.INSTANCE.getSettings().getStr(ESetting.PushType);
        return pushType.equals("fcm");
    }

    private static String getProjectId() {
        return BriaGraph.INSTANCE.getSettings().getStr(ESetting.PushGcmProjectId);
    }

    /**
     * The settings, project id and network module are read now, but the callable runs only on
     * subscription, on the subscribing thread. It yields "" instead of an error when push is
     * disabled, there is no network, or every attempt fails. An IOException is caught per attempt,
     * while other exceptions, including an interrupted sleep, end the Single with an error.
     */
    public static Single<String> fetchPushToken(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        boolean fbEnabled = isFirebaseEnabled();
        String projectId = getProjectId();
        NetworkModule networkModule = BriaGraph.INSTANCE.getNetworkModule();

        return Single.fromCallable(() -> {

            if (!BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeaturePush)) {
                Log.e(TAG, "Push feature is disabled, exiting");
                return "";
            }

            if (networkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE) {
                return "";
            }

            String regId = null;
            long backoffTime = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);

            // Here we are trying to fetch push token from google play server few times with
            // increasing wait period in each attempt.
            for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                Log.d(TAG, "Attempt #" + i + " to register to push server");
                try {

                    if (fbEnabled){
                        regId = FirebaseInstanceId.getInstance().getToken();
                        Log.i(TAG, "About to register FCM... Token=" + regId);
                    } else {
                        InstanceID instanceID = InstanceID.getInstance(appContext);
                        regId = instanceID.getToken(projectId, PUSH_SCOPE);
                        Log.i(TAG, "About to register GCM... Token=" + regId + "\nEntity=" + projectId);
                    }

                    // A null or empty token counts as a failed attempt and leads to the wait
                    // below.
                    if (!TextUtils.isEmpty(regId)) {
                        Log.d(TAG, "Push server registration ID just obtained: " + regId);
                        return regId;
                    }

                } catch (IOException e) {
                    Log.e(TAG, "Failed to register to GCM on attempt " + i, e);
                }
                // Wait before the next attempt, after a failure or an empty token alike, doubling
                // the wait each time
                if (i < MAX_ATTEMPTS) {
                    Thread.sleep(backoffTime);
                }
                backoffTime = backoffTime * 2;
            }

            return "";
        });
    }

    /**
     * Throws when the version code cannot be read, which getVersionCode reports as 0.
     */
    public static String getPushToken(@NonNull Context context) {
        int currentVersionCode = getVersionCode(context);
        if (currentVersionCode == 0) {
            throw new RuntimeException("Version code cannot be null here");
        }

        Settings settingsCtrl = BriaGraph.INSTANCE.getSettings();
        String registrationId = settingsCtrl.getStr(ESetting.GcmRegistrationId);
        if (TextUtils.isEmpty(registrationId)) {
            return "";
        }
        
        int appVersion = settingsCtrl.getInt(ESetting.GcmAppVersion);
        // A token stored under another version, e.g. 41 when the app is now 42, is treated as
        // absent, so the proxy fetches a new one.
        if (appVersion != currentVersionCode) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        Log.i(TAG, "Found token from settings: " + registrationId);
        return registrationId;
    }

    @SuppressLint("NewApi")
    public static void savePushToken(@NonNull Context context, @NonNull String newToken) {
        Preconditions.checkNotNull(newToken, "Push token must not be null here");
        int currentVersionCode = getVersionCode(context);
        if (currentVersionCode == 0) {
            throw new RuntimeException("Version code is 0");
        }

        // In cases when this method is called before controllers
        // are ready saving it in memory in order to save it later,
        // otherwise it is same as saving previously.
        if (!BriaApplication.getInstance().isBriaAppInitComplete()) {
            // Only the latest such token is kept; it reaches settings only when
            // saveExistingPushToken is called.
            savedPushToken = newToken;
            savedVersionCode = currentVersionCode;
        } else {
            Settings.Transaction transaction = BriaGraph.INSTANCE.getSettings().startTransaction();
            transaction.set(ESetting.GcmAppVersion, currentVersionCode);
            transaction.set(ESetting.GcmRegistrationId, newToken);
            transaction.commitUpdates();
        }
    }

    /**
     * Writes nothing unless both a version and a non-empty token are held; the fields are not
     * cleared, so a repeat call writes the same values again.
     */
    public static void saveExistingPushToken() {
        if (savedVersionCode != 0 && !savedPushToken.isEmpty()) {
            Settings.Transaction transaction = BriaGraph.INSTANCE.getSettings().startTransaction();
            transaction.set(ESetting.GcmAppVersion, savedVersionCode);
            transaction.set(ESetting.GcmRegistrationId, savedPushToken);
            transaction.commitUpdates();
        }
    }

    /**
     * Releases the incoming call wake lock for non-call messages and launches
     * the controllers service if it is not running.
     *
     * @param context
     * @param aBriaData
     */
    private static void startComponents(@NonNull final Context context, @NonNull ParsedPushMessage aBriaData) {
        Log.d(TAG, "startComponents [start]");
        // A public push invite is an incoming call, which keeps the wake lock
        if(aBriaData.getType() != ParsedPushMessage.TYPE_PUBLIC_PUSH_INVITE){
            IncomingCallWakeLock.INSTANCE.releaseWakeLock();
        }

        // A launch is requested only when no service instance exists; the start is posted to the
        // main looper, so this method returns before the service starts.
        serviceLaunched = ControllersService.get() != null;
        if (!serviceLaunched) {
            serviceLaunched = true;
            /* Start the Controller Service on the main thread. */
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(() -> {
                Log.i(TAG, "startComponents: Launching service");
                Intent intent = new Intent(context, ModuleClassFinder.instance.getServiceClass());
                intent.putExtra("EXTRA_INTENT_SOURCE", "PushMessageHelper intSrcThis=" + context.toString());
                AndroidUtils.startServiceCompat(context, intent, TAG);
            });
        }

        Log.d(TAG, "startComponents [end]");

    }

    @SuppressLint("NewApi")
    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From Android P on, the long version code is cast to int, keeping only its low 32
            // bits; older releases read versionCode directly.
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            return 0;
        }
    }

    /**
     * Cancels the active system notifications posted by FCM.
     *
     * @param context
     */
    public static void removeSystemPushNotifications(Context context) {
        Log.d(TAG, "removeSystemPushNotifications");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager == null) {
            return;
        }

        // getActiveNotifications needs API 23, so on older releases nothing is removed.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        if (notifications != null) {
            for (StatusBarNotification notification : notifications) {

                Log.d("FCM StatusBarNotification", "StatusBarNotification tag/id: " + notification.getTag() + " / " + notification.getId());

                String tag = notification.getTag();
                int id = notification.getId();
                // FCM notifications are recognised by their tag
                if (tag != null && tag.contains("FCM-Notification")) {
                    notificationManager.cancel(tag, id);
                }
            }
        }
    }
}
