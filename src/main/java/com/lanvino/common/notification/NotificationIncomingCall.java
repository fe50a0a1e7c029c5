/*
 * Shows and maintains the incoming-call notification for each incoming call reported by the calls
 * API. The notification's type (ringing or silent, heads-up or not) is chosen from settings,
 * screen state and app foreground state, and a wake lock is held while it is posted as insistent.
 * Answer and decline intents come back through handleAction, which cancels all four variants of
 * the call's notification, releases the wake lock and stops the gravity listener; onCallUpdated
 * and onCallEnded do the same cleanup when the call goes active or ends. A screen-off receiver and
 * a face-down gravity listener repost the notification as silent. The constructor registers a
 * calls listener, a broadcast receiver and a quick-response subscription, and destroy undoes all
 * three, so destroy must run once when the object is retired.
 */
package com.lanvino.common.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.CallNotification;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.QuickRensponseActive;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.FriendUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Incoming call notification
 * Logic of incoming calls and methods
 */
public class NotificationIncomingCall extends AbstractNotification implements ICallsApiListener {

    private static final String TAG = "NotificationIncomingCall";

    /**
     * Null when the system has no sensor service, so every use is guarded except inside
     * mSensorListener, which can only run after a successful registration.
     */
    private final SensorManager mSensorManager;
    final private IAccounts mAccounts;
    final private NotificationManagerCompat mNotificationManager;
    final private OwnPresenceManager mOwnPresenceManager;
    final private IPhoneCtrlEvents mPhoneC;
    /**
     * Last orientation seen by the gravity listener: null before any reading, reset to None when a
     * call ends. A change from FaceUp to FaceDown is what calls stopRinging.
     */
    private ESensorDevice mCurrentFacing;
    final private Context mAppContext;
    final private Settings mSettings;

    /**
     * Subscription made in the constructor and disposed in destroy.
     */
    private final Disposable mQuickRensponseActive;


    /**
     * Left empty; channel setup runs from the constructor through createNotificationChannel
     * instead.
     */
    @Override
    void setupNotification() {
    }

    /**
     * Registers this object as a calls listener and registers the screen receiver, so each
     * instance must later be passed to destroy. Channels are created here so they exist before the
     * first incoming call is posted.
     */
    NotificationIncomingCall(Context appContext, IAccounts accounts, NotificationManagerCompat notificationManager, OwnPresenceManager ownPresenceManager, PhoneController phoneController) {
        mAppContext = appContext;
        mAccounts = accounts;
        mNotificationManager = notificationManager;
        mOwnPresenceManager = ownPresenceManager;
        mPhoneC = phoneController;
        mSettings = Settings.get(mAppContext);
        mPhoneC.getCallsApi().addListener(this);
        // getSystemService can return null here, which is why every sensor call below checks
        // mSensorManager first.
        mSensorManager = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);
        listenForScreenTurningOff();
        createNotificationChannel();

        // Each emission reposts the current incoming call with silentWithOutHeadsUp set, giving
        // IncomingCallSilentWithoutHeadsUp (or IncomingCallSilent when mustUseHeadsUp holds). When
        // no call is incoming, updateIncomingPhoneNotification receives null and returns without
        // posting.
        mQuickRensponseActive = QuickRensponseActive.INSTANCE.getObservable()
                .subscribe(o -> updateIncomingPhoneNotification(mPhoneC.getCallsApi().getIncomingCall(), false, true),
                        e -> CrashInDebug.with(TAG, e));
    }

    /**
     * Starts from the shared helper's builder and adds sound and vibration directly only below
     * Android O; on O and later nothing here sets audio, so the notification's alerting comes from
     * channel configuration. Then it adds colour, the tap and dismiss intents and the call
     * category.
     */
    @Override
    NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
        final NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(mAppContext, mSettings, params);

        //DND and SDK <26
        if(params.soundVibration && mOwnPresenceManager.getPresence().getStatus() != EPresenceStatus.DoNotDisturb && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean alertSound = mSettings.getBool(ESetting.PlayRingtone);
            boolean alertVibrate = mSettings.getBool(ESetting.Vibrate);
            // On M and older, vibration also needs the system VIBRATE_WHEN_RINGING value to be 1;
            // when that value is missing, the default 0 turns vibration off.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                alertVibrate = alertVibrate &&
                        android.provider.Settings.System.getInt(mAppContext.getContentResolver(),
                                android.provider.Settings.System.VIBRATE_WHEN_RINGING, 0) == 1;
            }
            // A count above 1 means another call is already in progress, so the new call neither
            // rings nor vibrates.
            if (mPhoneC.getCallCount() > 1) {
                alertSound = false;
                alertVibrate = false;
            }

            // Only the two ringing types get a sound; both silent types skip it even when
            // soundVibration is true, as with the quick-response repost.
            if (alertSound && (params.type == ENotificationType.IncomingCall || params.type == ENotificationType.IncomingCallWithoutHeadsUp)) {
                String ringtoneUri;
                // Chromebooks always use the bundled raw ringtone, so the per-contact and settings
                // lookups are skipped there.
                if (Utils.System.isChromebook(mAppContext)) {
                    ringtoneUri = "android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_ringtone";
                } else {
                    ringtoneUri = prepareRingtoneUri();
                }
                // An empty URI leaves the builder without a sound. prepareRingtoneUri can instead
                // return the tSilentRingtone string, which is parsed like any other URI.
                if (!TextUtils.isEmpty(ringtoneUri)) {
                    builder.setSound(Uri.parse(ringtoneUri), AudioManager.STREAM_NOTIFICATION);
                    Log.i(TAG, "playRingtone: ringtone uri = " + ringtoneUri);
                }
            }
            if (alertVibrate && (params.type == ENotificationType.IncomingCall || params.type == ENotificationType.IncomingCallWithoutHeadsUp)) {
                // Vibrate every 1 sec for 1 sec.
                builder.setVibrate(new long[]{0, 1000, 1000});
            }
            Log.d(TAG, "alertSound: " + alertSound + ", alertVibrate: " + alertVibrate);
        }

        // Tapping the notification opens the call activity with the action from
        // params.intentAction.
        Intent resultIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());

        builder.setColor(Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
        builder.setColorized(true);

        resultIntent.setAction(params.intentAction);
        // FLAG_CANCEL_CURRENT with the notification id as request code replaces any earlier
        // pending intent for the same id, so a repost carries the current intent.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, params.notificationID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        // A swipe-away is reported back through the helper's dismiss intent for this id and type.
        builder.setDeleteIntent(NotificationHelper.createOnDismissedIntent(mAppContext, params.notificationID, params.type));
        return builder;
    }

    /**
     * Adds nothing unless heads-up is enabled in settings or forced by mustUseHeadsUp. After that,
     * only IncomingCall and IncomingCallSilent get a full-screen intent and possibly buttons; the
     * two WithoutHeadsUp types get neither.
     */
    @Override
    void addActionButtons(NotificationCompat.Builder builder, NotificationParams params) {
        boolean useHeadUps = mSettings.getBool(ESetting.NotificationsUseHeadsUp) || mustUseHeadsUp();
        if (!useHeadUps)
            return;
        if((params.type == ENotificationType.IncomingCall || params.type == ENotificationType.IncomingCallSilent)) {
            // Empty activity intent, only used to show the notification as full screen
            builder.setFullScreenIntent(PendingIntent.getActivity(
                    mAppContext, params.notificationID, new Intent(), 0), true);
            // The account is looked up only when FeatureGenband is on. It falls back to the
            // incoming call's own account when there is no primary account.
            Account account = null;
            if(mSettings.getBool(ESetting.FeatureGenband)) {
                account = mAccounts.getPrimaryAccount();
                if (account == null && mPhoneC.getCallsApi().getIncomingCall() != null)
                    account = mAccounts.getAccount(mPhoneC.getCallsApi().getIncomingCall().getAccountId());
            }

            // Buttons appear when no account was resolved, which includes the case where
            // FeatureGenband is off, or when CCCD is not enabled for that account.
            if (account == null || !FriendUtils.isCCCDEnabledForAccount(account, mAppContext)) {
                Intent declineIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                declineIntent.setAction("NOTIFICATION_DECLINE_CALL");
                // The cast relies on params.data being a CallNotification, which
                // updateIncomingPhoneNotification sets before calling this method.
                CallNotification data = (CallNotification) params.data;
                declineIntent.putExtra("NOTIFICATION_DECLINE_CALL_ID_EXTRA", data.callId);
                // Decline and answer share a request code but have different actions, so
                // PendingIntent keeps them apart. FLAG_UPDATE_CURRENT refreshes the call id extra
                // on each repost.
                PendingIntent declinePendingIntent = PendingIntent.getService(
                        mAppContext, params.notificationID, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notification_dissmis, mAppContext.getString(R.string.tDecline), declinePendingIntent);

                Intent answerIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                answerIntent.setAction("NOTIFICATION_ANSWER_CALL");
                answerIntent.putExtra("NOTIFICATION_ANSWER_CALL_ID_EXTRA", data.callId);
                PendingIntent answerPendingIntent = PendingIntent.getService(
                        mAppContext, params.notificationID, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notification_answer, mAppContext.getString(R.string.tAnswer), answerPendingIntent);
            }
        }
    }

    /**
     * Acquires the wake lock before posting. The answer, decline, call-active and call-ended paths
     * release it. FLAG_INSISTENT makes the sound and vibration repeat until the notification is
     * cancelled or opened, and params.flags are ORed on top before the helper posts the
     * notification and records it as active.
     */
    @Override
    void createNotification(NotificationCompat.Builder builder, NotificationParams params) {
        IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(mAppContext, true);
        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= params.flags;
        NotificationHelper.postNotification(params.notificationID, notification, mNotificationManager);
        NotificationHelper.addToActiveMap(params);
    }

    /**
     * On O and later, creates one group holding four channels: ringing heads-up and silent
     * heads-up at IMPORTANCE_HIGH, and ringing and silent without heads-up at IMPORTANCE_DEFAULT
     * with no badge. An app cannot change a channel's sound or vibration after the channel is
     * created, so the two older ids are deleted and replaced by channels with new ids.
     */
    @Override
    void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager, no channels are created and only an error is logged.
        if (notificationManager == null) {
            Log.e(TAG,"Notification manager is not created");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationGroupName = mAppContext.getString(R.string.tNotificationChannelGroupIncomingCall);
            notificationManager.createNotificationChannelGroup(
                    new NotificationChannelGroup("INCOMING_CALLS_GROUP_ID", notificationGroupName));

            notificationManager.deleteNotificationChannel("incoming_calls_channel_id");
            String incomingCallsName = mAppContext.getString(R.string.tNotificationChannelIncomingCallsTitle);
            NotificationChannel incomingCallsChannel = new NotificationChannel("incoming_calls_channel_id_updated", incomingCallsName, NotificationManager.IMPORTANCE_HIGH);
            incomingCallsChannel.enableVibration(true);
            // Android reads the array as alternating off and on durations in milliseconds. The
            // first 0 is the delay, then 8 pairs of 1000 on and 1000 off make one 16-second
            // pattern.
            incomingCallsChannel.setVibrationPattern(new long[]{
                    //Start without a delay
                    0,
                    // Vibrate every 1 sec for 1 sec, 8 times
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000
            });
            incomingCallsChannel.enableLights(true);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            // for chromebooks
            Uri sound;
            // The chosen sound is reused below for the ringing channel without heads-up, so both
            // ringing channels always share it.
            if (Utils.System.isChromebook(mAppContext)) {
                sound = Uri.parse("android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_ringtone");
                incomingCallsChannel.setSound(sound, attributes);
            } else {
                // The channel takes the Ringtone setting's value at creation time; the per-contact
                // lookup in prepareRingtoneUri is used only on the builder path below O.
                sound = Uri.parse(mSettings.getStr(ESetting.Ringtone));
                incomingCallsChannel.setSound(sound, attributes);
            }
            incomingCallsChannel.setGroup("INCOMING_CALLS_GROUP_ID");
            notificationManager.createNotificationChannel(incomingCallsChannel);

            String silentIncomingCallsName = mAppContext.getString(R.string.tNotificationChannelSilentIncomingCallsTitle);
            NotificationChannel silentIncomingCallsChannel = new NotificationChannel("incoming_calls_silent_channel_id", silentIncomingCallsName, NotificationManager.IMPORTANCE_HIGH);
            silentIncomingCallsChannel.enableVibration(false);
            silentIncomingCallsChannel.enableLights(false);
            // A null sound makes this channel silent; it passes back its own default audio
            // attributes.
            silentIncomingCallsChannel.setSound(null, silentIncomingCallsChannel.getAudioAttributes());
            silentIncomingCallsChannel.setGroup("INCOMING_CALLS_GROUP_ID");
            notificationManager.createNotificationChannel(silentIncomingCallsChannel);

            //move to updated version without heads-up for Incoming Calls
            notificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id");
            String incomingCallsWithoutHeadsUpName = mAppContext.getString(R.string.tNotificationChannelIncomingCallsWithoutHeadsUpTitle);
            // IMPORTANCE_DEFAULT lets the channel make sound without peeking on screen, which is
            // what makes these the without-heads-up channels.
            NotificationChannel incomingCallsWithoutHeadsUpChannel = new NotificationChannel("incoming_calls_without_headsup_channel_id_updated", incomingCallsWithoutHeadsUpName, NotificationManager.IMPORTANCE_DEFAULT);
            incomingCallsWithoutHeadsUpChannel.enableVibration(true);
            incomingCallsWithoutHeadsUpChannel.enableLights(true);
            incomingCallsWithoutHeadsUpChannel.setShowBadge(false);
            incomingCallsWithoutHeadsUpChannel.setVibrationPattern(new long[]{
                    //Start without a delay
                    0,
                    // Vibrate every 1 sec for 1 sec, 8 times
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000,
                    1000, 1000
            });
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            // Uses the same sound URI chosen above for the heads-up ringing channel.
            incomingCallsWithoutHeadsUpChannel.setSound(sound, audioAttributes);
            incomingCallsWithoutHeadsUpChannel.setGroup("INCOMING_CALLS_GROUP_ID");

            notificationManager.createNotificationChannel(incomingCallsWithoutHeadsUpChannel);

            String silentIncomingCallsWithoutHeadsUpName = mAppContext.getString(R.string.tNotificationChannelSilenceIncomingCallsWithoutHeadsUpTitle);
            NotificationChannel silentIncomingCallsWithoutHeadsUpChannel = new NotificationChannel("incoming_calls_silent_without_headsup_channel_id", silentIncomingCallsWithoutHeadsUpName, NotificationManager.IMPORTANCE_DEFAULT);
            silentIncomingCallsWithoutHeadsUpChannel.enableVibration(false);
            silentIncomingCallsWithoutHeadsUpChannel.enableLights(false);
            silentIncomingCallsWithoutHeadsUpChannel.setShowBadge(false);
            silentIncomingCallsWithoutHeadsUpChannel.setSound(null, audioAttributes);
            silentIncomingCallsWithoutHeadsUpChannel.setGroup("INCOMING_CALLS_GROUP_ID");

            notificationManager.createNotificationChannel(silentIncomingCallsWithoutHeadsUpChannel);
        }
    }

    /**
     * Undoes the three registrations made in the constructor. unregisterReceiver throws if the
     * receiver is not registered, so destroy must run only once.
     */
    @Override
    void destroy() {
        mPhoneC.getCallsApi().removeListener(this);
        mAppContext.unregisterReceiver(mScreenOff);
        if(mQuickRensponseActive != null)
            mQuickRensponseActive.dispose();
    }

    /**
     * Handles the service actions from the notification buttons and the dismiss action; intents
     * with no action are ignored.
     */
    @Override
    void handleAction(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        switch (intent.getAction()) {
            case "NOTIFICATION_DECLINE_CALL": {
                // A missing extra gives id 0, and the cancels below then target the notification
                // id derived from 0.
                int incomingCallId = intent.getIntExtra("NOTIFICATION_DECLINE_CALL_ID_EXTRA", 0);
                // remove incoming call notification
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCallId), ENotificationType.IncomingCall, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCallId), ENotificationType.IncomingCallSilent, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCallId), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCallId), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                // Decline cleanup: release the wake lock and stop face-down detection before
                // telling the phone controller the call was declined.
                IncomingCallWakeLock.INSTANCE.releaseWakeLock();
                if(mSensorManager != null)
                    mSensorManager.unregisterListener(mSensorListener);
                mPhoneC.incomingVoipCallDeclined(incomingCallId);

                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after the button
                // press.
                Intent collapseIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(collapseIntent);
                break;
            }
            case "NOTIFICATION_ANSWER_CALL": {
                // Same cleanup as the decline case, then the call is answered and the call screen
                // is opened.
                int incomingCallId = intent.getIntExtra("NOTIFICATION_ANSWER_CALL_ID_EXTRA", 0);
                // remove incoming call notification
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCallId), ENotificationType.IncomingCall, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCallId), ENotificationType.IncomingCallSilent, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCallId), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCallId), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                IncomingCallWakeLock.INSTANCE.releaseWakeLock();
                if(mSensorManager != null)
                    mSensorManager.unregisterListener(mSensorListener);
                // answer
                mPhoneC.getCallsApi().answer();
                Intent resultIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
                // NEW_TASK is required because the activity is started from the application
                // context. CLEAR_TOP reuses a call activity already in the task.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.setAction(Intent.ACTION_VIEW);
                resultIntent.putExtra("AVOID_WIZARD", true);
                Log.d(TAG, "Starting activity: " + resultIntent);
                mAppContext.startActivity(resultIntent);

                Intent collapseIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(collapseIntent);
                break;
            }
            // Extras missing means the dismissal is ignored.
            case "NOTIFICATION_DISMISSED":
                if(intent.getExtras() == null)
                    return;

                intent.getExtras().getInt("notification_dismissed_id");
                ENotificationType type = intent.getExtras().getParcelable("notification_dismissed_type");

                // Only a dismissed IncomingCall declines. Silent and without-heads-up variants can
                // be swiped away and the call keeps ringing in the app. The declined call is the
                // current incoming call, not the dismissed id.
                if (type == ENotificationType.IncomingCall) {
                    if (mSensorManager != null) {
                        mSensorManager.unregisterListener(mSensorListener);
                    }
                    CallInfo incomingCall = mPhoneC.getCallsApi().getIncomingCall();
                    if (incomingCall != null) {
                        mPhoneC.incomingVoipCallDeclined(incomingCall.getCallId());
                    }
                }
                break;
        }
    }


    /**
     * Resolves the ringtone in three steps: the matching contact's own ringtone, then the Ringtone
     * setting, then a swap to the tSilentRingtone string when the URI points to external storage
     * the app cannot read. For example, a URI containing "/external/" without
     * READ_EXTERNAL_STORAGE becomes the silent ringtone string.
     */
    private String prepareRingtoneUri() {
        CallInfo incomingCall = mPhoneC.getCallsApi().getIncomingCall();
        String ringtoneUri = "";
        if (incomingCall != null) {
            // blockingGet waits on the calling thread for the contact lookup and yields "" when no
            // contact matches.
            ringtoneUri = BriaGraph.INSTANCE.getContactsApi().getContact().byNumber(incomingCall.getSearchData()).asMaybe()
                    .map(Contact::getRingToneUri)
                    .blockingGet("");
        }

        if (TextUtils.isEmpty(ringtoneUri)) {
            Log.d(TAG, "playRingtone: using default ringtone, no ringtone found for user = " +
                    (incomingCall != null ? incomingCall.getRemoteUser() : "incomingCall is null"));
            ringtoneUri = mSettings.getStr(ESetting.Ringtone);
        }
        boolean isSilentRingtone = ringtoneUri.contains("/external/") &&
                !PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (isSilentRingtone) {
            ringtoneUri = mAppContext.getString(R.string.tSilentRingtone);
        }
        return ringtoneUri;
    }

    /**
     * Posts the normal ringing variant; settings and screen state can still turn it into a
     * without-heads-up or heads-up type.
     */
    private void updateIncomingPhoneNotification(CallInfo callInfo) {
        updateIncomingPhoneNotification(callInfo, false, false);
    }

    /**
     * Picks the type, builds the params, then builds, adds buttons and posts, in that order.
     * Example with heads-up off in settings, turnOffSoundAndVib true and silentWithOutHeadsUp
     * false: the first pick is IncomingCallSilent, the settings branch turns it into
     * IncomingCallSilentWithoutHeadsUp with IMPORTANCE_DEFAULT, and if mustUseHeadsUp holds it
     * becomes IncomingCallSilent again while the importance stays DEFAULT.
     */
    private void updateIncomingPhoneNotification(@Nullable CallInfo callInfo, boolean turnOffSoundAndVib, boolean silentWithOutHeadsUp) {
        Log.d(TAG, "Phone status changed, turnOffSoundAndVib: " +
                turnOffSoundAndVib + ", silentWithOutHeadsUp: " + silentWithOutHeadsUp);

        if (callInfo == null)
            return;

        String subText = callInfo.getRemoteDisplayName();
        String title = mAppContext.getString(R.string.tIncomingCall);
        // Silenced requests pass false here, and that value is what the builder later checks
        // before adding sound or vibration below O.
        boolean needVibrate = !turnOffSoundAndVib;
        ENotificationType type = silentWithOutHeadsUp ?
                ENotificationType.IncomingCallSilentWithoutHeadsUp :
                (turnOffSoundAndVib ? ENotificationType.IncomingCallSilent : ENotificationType.IncomingCall);
        // Every cancel in this class derives the id with the same helper from the call id, so they
        // all reach this notification whichever type was posted.
        final int id = NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId());

        int notificationImportance;
        // With heads-up turned off in settings, every non-silent-without-heads-up request becomes
        // IncomingCallWithoutHeadsUp, or IncomingCallSilentWithoutHeadsUp when it asked to be
        // silent.
        if(!mSettings.getBool(ESetting.NotificationsUseHeadsUp) && !silentWithOutHeadsUp) {
            notificationImportance = NotificationManager.IMPORTANCE_DEFAULT;
            type = turnOffSoundAndVib ? ENotificationType.IncomingCallSilentWithoutHeadsUp : ENotificationType.IncomingCallWithoutHeadsUp;
        } else {
            notificationImportance = NotificationManager.IMPORTANCE_HIGH;
        }
        // Heads-up is forced back on when mustUseHeadsUp holds, even if settings turned it off.
        if (mustUseHeadsUp()) {
            if (type == ENotificationType.IncomingCallSilentWithoutHeadsUp) {
                type = ENotificationType.IncomingCallSilent;
            }
            if (type == ENotificationType.IncomingCallWithoutHeadsUp) {
                type = ENotificationType.IncomingCall;
            }
        }

        // Call data read back by addActionButtons for the answer and decline call id extras.
        CallNotification callData = new CallNotification(callInfo.getRemoteUri(), callInfo.getRemoteDisplayName(), callInfo.getCallId(), callInfo.getAccountId());

        NotificationParams params = NotificationHelper.updateNotificationParams(
                id,
                R.drawable.ic_stat_notify_incall,
                null,
                title,
                subText,
                null,
                -1,
                "com.lanvino.voip.action.ACTIVE_CALL",
                type,
                null,
                needVibrate,
                notificationImportance,
                System.currentTimeMillis());
        params.data = callData;

        final NotificationCompat.Builder builder = createNotificationBuilder(params);
        // An already active call shows an elapsed-time chronometer instead of a static time.
        if (callInfo.getState() == ECallState.ACTIVE) {
            builder.setUsesChronometer(true);
        }
        addActionButtons(builder, params);

        createNotification(builder, params);
    }

    /**
     * True only on Android Q or later, with the screen interactive, the app in the background and
     * no permission to draw overlays.
     */
    private boolean mustUseHeadsUp() {
        PowerManager pm = (PowerManager) mAppContext.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm.isInteractive();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && isScreenOn
                && BackgroundOrForegroundObservable.INSTANCE.getCurrentState() == BackgroundOrForegroundState.Background
                && !BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays();
    }

    // Silences the ringing once the screen is turned off
    private void listenForScreenTurningOff() {
        // mScreenOff handles all three actions; only SCREEN_OFF turns silencing on, and the other
        // two repost while silencing stays on.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        
        mAppContext.registerReceiver(mScreenOff, filter);
    }

    /**
     * The audio, video, recording and active-call callbacks of the listener interface do not
     * affect the notification and are left empty.
     */
    @Override
    public void onInputChanged(boolean muted) {}

    @Override
    public void onOutputChanged(@NonNull EPhoneAudioOutput newOutput) {}

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {}

    /**
     * Once the call goes active, all four incoming variants are cancelled and the wake lock is
     * released.
     */
    @Override
    public void onCallUpdated(@NonNull CallInfo call) {
        if (call.getState() == ECallState.ACTIVE) {
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilent, mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
            IncomingCallWakeLock.INSTANCE.releaseWakeLock();
        }
    }

    @Override
    public void onActiveCallChanged(@NonNull CallInfo callInfo) {}

    @Override
    public void onNewCall(@NonNull CallInfo callInfo, boolean onlyCall) {
        if(callInfo.isIncoming()) {
            updateIncomingPhoneNotification(callInfo);

            // The lookup waits one second and updates the name only while this call is still the
            // incoming call, so a call answered or ended in the meantime gets no new notification.
            if (mSettings.getBool(ESetting.CallerIdContactsMatching)) {
                BriaGraph.INSTANCE.getContactsApi().getContact().byNumber(callInfo.getSearchData())
                        .withAllData()
                        .asMaybe()
                        .delay(1, TimeUnit.SECONDS, Schedulers.computation())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(contact -> {
                                    // check is call in progress
                                    CallInfo incoming = mPhoneC.getCallsApi().getIncomingCall();
                                    if (incoming != null && incoming.getCallId() == callInfo.getCallId()) {
                                        // Changes the shared CallInfo's display name so the repost
                                        // shows the contact's name as the subtext.
                                        callInfo.setRemoteDisplayName(contact.getDisplayName());
                                        Log.d(TAG, "onNewCall: contacts found");
                                        updateIncomingPhoneNotification(callInfo);
                                    }
                                }, e -> Log.e(TAG, "Contacts error: " + e.getMessage()));
            }
            // The gravity sensor at normal rate is unregistered on decline, answer, IncomingCall
            // dismissal and call end.
            if(mSensorManager != null)
                mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Cancels all four variants, releases the wake lock and stops face-down detection. Setting
     * mCurrentFacing to None means a phone already lying face down when the next call arrives does
     * not silence it, since only a FaceUp to FaceDown change does.
     */
    @Override
    public void onCallEnded(@NonNull CallInfo callInfo, boolean allCallsTerminated) {
        // remove incoming call notification
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), ENotificationType.IncomingCallSilent, mNotificationManager);
        IncomingCallWakeLock.INSTANCE.releaseWakeLock();
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            mCurrentFacing = ESensorDevice.None;
        }
    }

    @Override
    public void onCaptureDevicesListUpdated() {}

    @Override
    public void onCallRecordingStartRequested() {}

    @Override
    public void onCallRecordingStatusChanged() {}

    /**
     * Orientation states kept in mCurrentFacing; None is the reset state after a call ends.
     */
    public enum ESensorDevice {
        None,
        FaceDown,
        FaceUp
    }

    // Silences the ringing once the screen is turned off
    private BroadcastReceiver mScreenOff = new BroadcastReceiver() {
        // Once set by ACTION_SCREEN_OFF, this stays true across later SCREEN_ON and USER_PRESENT
        // broadcasts, so each of them reposts the silent notification; it resets when a
        // broadcast arrives with no incoming call or with a different incoming call.
        public boolean mShouldSilence = false;
        // The incoming call that was current at the last SCREEN_OFF; later broadcasts compare its
        // id with the current incoming call.
        private CallInfo mSilencedCall;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: call 7 rings and the screen goes off, so silencing is turned on and call 7
            // is reposted silent; the screen comes on, the ids still match, so it is reposted
            // silent again. If call 8 is incoming at the next SCREEN_ON, the ids differ, silencing
            // is cleared and nothing is reposted.
            CallInfo callInfo = mPhoneC.getCallsApi().getIncomingCall();
            if (callInfo != null) {
                if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    mShouldSilence = true;
                    mSilencedCall = callInfo;
                } else if (mSilencedCall == null || mSilencedCall.getCallId() != callInfo.getCallId()) {
                    mShouldSilence = false;
                }
                if (mShouldSilence) {
                    Log.d(TAG, "onReceive: ACTION_SCREEN_OFF");
                    // On N and older, both ringing variants are cancelled before the silent
                    // repost.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
                        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                    }
                    // Passing mShouldSilence (always true here) selects IncomingCallSilent, unless
                    // the heads-up setting is off, in which case updateIncomingPhoneNotification
                    // switches it to IncomingCallSilentWithoutHeadsUp.
                    updateIncomingPhoneNotification(mPhoneC.getCallsApi().getIncomingCall(), mShouldSilence, false);
                }
            }else  {
                mShouldSilence = false;
            }
        }
    };

    /**
     * Reacts only to events from the default gravity sensor and reads only the z-axis value.
     * Readings below the threshold count as face down.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            final Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (event.sensor == sensor) {
                // gravity on the z axis close to -g means the screen faces down
                boolean isFacingDown = (event.values[2] < -9.316318F);
                // Ringing stops only on a change from FaceUp to FaceDown. A first reading that is
                // already face down, from null or None, only records FaceDown.
                if (isFacingDown) {
                    if(mCurrentFacing == ESensorDevice.FaceUp)
                        stopRinging();

                    if(mCurrentFacing != ESensorDevice.FaceDown) {
                        Log.i(TAG, "DOWN");
                        mCurrentFacing = ESensorDevice.FaceDown;
                    }
                } else  {
                    if(mCurrentFacing != ESensorDevice.FaceUp) {
                        Log.i(TAG, "UP");
                        mCurrentFacing = ESensorDevice.FaceUp;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Reposts the current incoming call as silent, which maps to IncomingCallSilent or
     * IncomingCallSilentWithoutHeadsUp depending on settings. With no incoming call it does
     * nothing.
     */
    public void stopRinging() {
        CallInfo callInfo = mPhoneC.getCallsApi().getIncomingCall();
        if (callInfo != null) {
            // turn off the sound and vibration
            Log.d(TAG, "onSensorChanged: turn off the sound and vibration");
            // On N and older, three variants are cancelled first; IncomingCallSilent is left in
            // place, so the repost replaces it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
            }
            updateIncomingPhoneNotification(mPhoneC.getCallsApi().getIncomingCall(), true, false);
        }
    }
}
