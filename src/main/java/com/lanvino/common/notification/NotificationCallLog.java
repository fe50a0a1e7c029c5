/*
 * Maintains a single missed-call notification from the call log's stream of unread missed calls.
 * The constructor subscribes to that stream and observes the NotificationsMissedCallEnabled
 * setting. Both of these, and setupNotification, feed updateMissedCallNotification, which either
 * posts one notification under the MissedCall ordinal or cancels it. A dismissal that reaches
 * handleAction marks all missed calls read. The secondary text carries the number and the account
 * nickname joined by a space, and createNotificationBuilder and addActionButtons split it back
 * apart. destroy disposes both subscriptions and detaches the settings observer.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.broadworks.BroadworksModule;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.calllog.CallLogExtensionsKt;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;

import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class NotificationCallLog extends AbstractNotification {
    private static final String TAG = "NotificationCallLog";
    /**
     * Splitting with a limit of 2 cuts only at the first space, so nicknames that contain spaces
     * stay whole: "1001 My Work" gives "1001" and "My Work".
     */
    private static final String SEPARATOR = " ";

    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Settings mSettings;
    private final IPhoneCtrlEvents mPhoneC;
    private final IProvisioning mProvisioningC;

    /**
     * Cached setting, read by the stream subscription on each emission and refreshed only by the
     * settings observer.
     */
    private boolean mIsNotificationsMissedCallEnabled;

    @NonNull
    private final CallLogApi mCallLogApi;
    /**
     * Holds the latest markAllRead subscription. markAllRead replaces it each time, and destroy
     * disposes it.
     */
    @Nullable
    private Disposable mClearMissedCallsDisposable;
    @Nullable
    private Disposable mUnreadMissedCallsDisposable;

    private final IAccounts mAccountsC;
    private final ISettingsObserver mSettingsObserver;


    NotificationCallLog(Context context, PhoneController phoneController,
                        IAccounts accounts, NotificationManagerCompat notificationManager,
                        @NonNull CallLogApi callLogApi, IProvisioning provisioning) {
        mAppContext = context;
        mNotificationManager = notificationManager;
        mSettings = Settings.get(mAppContext);
        mAccountsC = accounts;
        mPhoneC = phoneController;
        mProvisioningC = provisioning;

        mIsNotificationsMissedCallEnabled = mSettings.getBool(ESetting.NotificationsMissedCallEnabled);

        mCallLogApi = callLogApi;

        // Each emission rebuilds the notification from the full list when the setting is on. An
        // error is only logged, and under RxJava rules the subscription then receives nothing
        // further.
        mUnreadMissedCallsDisposable = mCallLogApi.getUnreadMissedCalls().subscribe(missedCalls -> {
            if (mIsNotificationsMissedCallEnabled) {
                updateMissedCallNotification(missedCalls);
            } else {
                Log.d(TAG, "Missed call notification suppressed due to disabled setting");
            }
        }, throwable -> Log.d(TAG, "CallLogApi error ", throwable));

        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> modifiedItems) {
                // The observer is also registered for NotificationsEnabled, but only
                // NotificationsMissedCallEnabled is handled.
                if (modifiedItems.contains(ESetting.NotificationsMissedCallEnabled)) {
                    mIsNotificationsMissedCallEnabled = mSettings.getBool(ESetting.NotificationsMissedCallEnabled);
                    if (mIsNotificationsMissedCallEnabled) {
                        // This blocks the calling thread until the stream first emits. An empty
                        // list posts nothing.
                        List<CallLogEntity> missedCalls = getUnreadMissedCall();
                        if (missedCalls.size() > 0) {
                            updateMissedCallNotification(missedCalls);
                        }
                    } else {
                        mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
                    }
                }
            }
        };

        Settings.get(mAppContext).attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.NotificationsMissedCallEnabled));

        createNotificationChannel();
    }

    @Override
    public void destroy() {
        // dispose skips null, so destroy works even if markAllRead never ran.
        dispose(mClearMissedCallsDisposable);
        dispose(mUnreadMissedCallsDisposable);
        Settings.get(mAppContext).detachObserver(mSettingsObserver);
    }

    @Override
    void handleAction(Intent intent) {
        // A null intent or an intent without an action is ignored, and any action other than
        // NOTIFICATION_DISMISSED falls through the switch.
        if ((intent != null) && (intent.getAction() != null) ) {
            switch (intent.getAction()) {
                case "NOTIFICATION_DISMISSED":
                    if (intent.getExtras() == null) {
                        return;
                    }
                    // Only a dismissal of the MissedCall type marks calls read. Other types reach
                    // this handler without effect.
                    ENotificationType type = intent.getExtras().getParcelable("notification_dismissed_type");
                    if (type == ENotificationType.MissedCall) {
                      markAllRead();
                    }
                    break;
            }
        }
    }

    @Override
    public void setupNotification() {
        // This blocks until the unread stream first emits, then posts only if the list is not
        // empty. An empty list leaves any existing notification untouched.
        List<CallLogEntity> missedCalls = getUnreadMissedCall();
        if (missedCalls.size() > 0) {
            updateMissedCallNotification(missedCalls);
        }
    }

    @Override
    public void createNotification(NotificationCompat.Builder builder, NotificationParams params) {
        Notification notification = builder.build();
        // OR-ing keeps the builder's own flags and adds those carried by the params.
        notification.flags = notification.flags | params.flags;

        NotificationHelper.postNotification(params.notificationID, notification, mNotificationManager);
        NotificationHelper.addToActiveMap(params);
    }

    @Override
    public void createNotificationChannel() {
        // This local NotificationManager shadows the NotificationManagerCompat field of the same
        // name for the whole method.
        NotificationManager mNotificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            Log.e(TAG, "Notification manager is not created");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //remove the old channel and create the updated one
            mNotificationManager.deleteNotificationChannel("call_history_channel_id");

            String channelName = mAppContext.getString(R.string.tNotificationChannelCallHistoryTitle);
            // An app cannot change the importance or sound of an existing channel, so these
            // settings (low importance, no vibration, lights, no sound) apply only under the new
            // channel id.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("call_history_channel_id_updated", channelName, importance);
            channel.enableVibration(false);
            channel.enableLights(true);
            channel.setSound(null, channel.getAudioAttributes());
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
        NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(mAppContext, mSettings, params);
        String secondaryText = params.secondaryText;
        // Example: "1001 Work" looks up the account nicknamed "Work" and shows its AccountName as
        // subtext. If no account matches, or there is no space in the text, the whole secondary
        // text is shown instead.
        if (!TextUtils.isEmpty(secondaryText)) {
            String[] splitText = params.secondaryText.split(SEPARATOR, 2); //secondaryText format is  "number" + " " + "account nick"
            String accountNick = splitText.length > 1 ? splitText[1] : null;
            Account account = accountNick != null ? mAccountsC.getAccountByNickname(accountNick) : null;
            builder.setSubText(account != null ? account.getStr(EAccountSetting.AccountName) : secondaryText);
        }
        // Every notification gets a delete intent built from its id and type, whether or not there
        // is secondary text.
        builder.setDeleteIntent(NotificationHelper.createOnDismissedIntent(mAppContext, params.notificationID, params.type));

        return builder;
    }

    @Override
    public void addActionButtons(NotificationCompat.Builder builder, NotificationParams params) {
        if (builder == null || params == null) {
            return;
        }

        // Multiple missed calls carry null secondary text, so they never get action buttons.
        if (params.secondaryText == null) {
            return;
        }

        String[] tokens = params.secondaryText.split(SEPARATOR, 2);
        String number = tokens[0];
        String accountNick = tokens.length > 1 ? tokens[1] : null;
        Log.d(TAG, "number: " + number);
        // An anonymous caller cannot be called back or sent an SMS, so no buttons are added.
        if (Validator.isAnonymousAddress(number) ||
                "anonymous".equalsIgnoreCase(number)) {
            return;
        }

        if (number == null) {
            return;
        }
        // Buttons are added only when params.count is exactly 1, which matches the single-call
        // branch that fills in the number.
        if (params.count == 1) {
            Account account = accountNick != null ? mAccountsC.getAccountByNickname(accountNick) : null;

            //	Only for a single missed call
            Intent intentCall = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
            intentCall.setAction("FAST_SHORTCUT_ACTION_CALL");
            // For the number 1001 the data becomes "cpctel:1001?dial".
            intentCall.setData(Uri.parse("cpctel:" + number + "?dial"));

            // Mark notification for clearance (if clicked):
            intentCall.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);

            intentCall.putExtra("EXTRA_CALL_ACCOUNT", accountNick);

            // FLAG_ONE_SHOT lets the PendingIntent be sent only once, and the notification id
            // serves as the request code.
            PendingIntent piCall = PendingIntent.getActivity(mAppContext, params.notificationID, intentCall, PendingIntent.FLAG_ONE_SHOT);

            builder.addAction(new NotificationCompat.Action(
                    R.drawable.btn_call__comm_log_details, mAppContext.getString(R.string.callLog), piCall));


            // The SMS button needs an account found by nickname, with IsSMS enabled on that
            // account and the global Sms setting turned on.
            if (account != null && account.getBool(EAccountSetting.IsSMS) && mSettings.getBool(ESetting.Sms)) {
                Intent intentSms = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
                intentSms.setAction("ACTION_SEND_SMS");
                intentSms.putExtra("SEND_SMS_TO", number);
                intentSms.putExtra("SEND_SMS_FROM", accountNick);

                // Mark notification for clearance (if clicked):
                intentSms.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);

                // Same request code as the call intent but a different action, so the two
                // PendingIntents stay distinct. The extras are refreshed for the latest caller.
                PendingIntent piSms = PendingIntent.getActivity(mAppContext, params.notificationID, intentSms, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                builder.addAction(new NotificationCompat.Action(
                        R.drawable.btn_sms_comm_log_details, mAppContext.getString(R.string.tSendSms), piSms));
            }
        }
    }

    private void updateMissedCallNotification(List<CallLogEntity> missedCalls) {
        int totalCount = missedCalls.size();

        // With provisioning enabled but not logged in, the count is forced to 0, so the
        // notification is cancelled rather than shown, whatever the list holds.
        if (mSettings.getBool(ESetting.FeatureProvisioning) && mProvisioningC.getLoginState() != EProvisioningState.LoggedIn) {
            totalCount = 0;
        }

        // The last missed call is fetched separately from missedCalls and blocks the calling
        // thread. It supplies the timestamp, and for a single call the caller details. When it is
        // null, the current time is used.
        CallLogEntity callLogEntity = mCallLogApi.getLast(CallType.MISSED).blockingGet();

        long time = System.currentTimeMillis();
        if (callLogEntity != null) {
            time = callLogEntity.getDate();
        }

        if (totalCount > 0) {
            String primary;
            String name;
            String secondary;
            // For 3 calls, tMultipleMissedCalls is formatted with 3, the name is empty and the
            // secondary text is null, so the builder sets no subtext and no buttons are added.
            if (totalCount > 1) {
                primary = String.format(mAppContext.getString(R.string.tMultipleMissedCalls), totalCount);
                name = "";
                secondary = null;
            } else {
                primary = mAppContext.getString(R.string.tSingleMissedCall);

                // Name, number and account are only shown for a single missed call
                if (callLogEntity != null) {
                    name = CallLogExtensionsKt.getContactDisplayName(callLogEntity);
                    Account account = mAccountsC.getAccount(callLogEntity.getAccountId());
                    String number = CallLogExtensionsKt.getNumberForContacts(callLogEntity);

                    BroadworksModule bwModule = BriaGraph.INSTANCE.getBroadWorksModule();

                    // With full BroadWorks enabled the BroadWorks account replaces the call's own
                    // account; if fetching it fails, the call's own account is kept.
                    if (bwModule!= null && bwModule.isBroadworksFullEnabled()) {
                        try {
                            account = bwModule.getBroadWorksAccount();
                        } catch (BroadWorksException e) {
                            Log.d(TAG, "BroadWorks account error ", e);
                        }
                    }

                    // Example: "1001 Work". Without an account the text is just "1001", so the
                    // call button still appears, but with a null account.
                    secondary = number + (account != null ? SEPARATOR + account.getNickname() : "");
                } else {
                    name = null;
                    secondary = null;
                }
            }

            // Every post uses the MissedCall ordinal as the id, so each update replaces the
            // previous notification.
            NotificationParams params = NotificationHelper.updateNotificationParams(
                    ENotificationType.MissedCall.ordinal(),
                    R.drawable.ic_stat_notify_call_missed,
                    null,
                    primary,
                    name,
                    secondary,
                    totalCount,
                    "NOTIFICATION_VOIP_MISSED_CALL",
                    ENotificationType.MissedCall,
                    null,
                    false,
                    0,
                    time );

            NotificationCompat.Builder builder = createNotificationBuilder(params);
            // setNumber attaches the total as the notification's count, for example for launcher
            // badges.
            builder.setNumber(totalCount);
            // Buttons must be added before createNotification, because that method calls
            // builder.build() and later changes to the builder would not reach the posted
            // notification.
            addActionButtons(builder, params);
            createNotification(builder, params);
        } else {
            mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
        }
    }

    private int getCountOfUnreadMissedCalls() {
        // The default of 0 is returned if the stream completes without emitting.
        return mCallLogApi.getCountOfUnreadMissedCalls().blockingFirst(0);
    }

    private List<CallLogEntity> getUnreadMissedCall() {
        // blockingFirst without a default throws if the stream completes before emitting.
        return mCallLogApi.getUnreadMissedCalls().blockingFirst();
    }


    private void markAllRead() {
        // Any earlier markAllRead subscription is disposed first, so only the latest request is
        // tracked. Its errors are only logged.
        dispose(mClearMissedCallsDisposable);
        mClearMissedCallsDisposable = mCallLogApi.markAllRead(false).subscribe(v -> {},
                throwable -> Log.d(TAG, "CallLogApi error ", throwable));
    }

    private void dispose(@Nullable Disposable target) {
        if (target != null) {
            target.dispose();
        }
    }
}
