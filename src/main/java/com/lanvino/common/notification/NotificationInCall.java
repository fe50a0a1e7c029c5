/*
 * Keeps an ongoing notification for the current phone call in step with call events and the
 * NotificationsActiveCallEnabled setting. The constructor registers a settings observer and a
 * calls API listener, and destroy removes both, so destroy must be called to stop updates. Call
 * callbacks feed updatePhoneNotification, which picks an id and text from the call state. That
 * method then goes through createNotificationBuilder and createNotification to post through
 * NotificationHelper. Cancels go through NotificationHelper's active map under the Call type, and
 * conference legs share one notification whose id comes from mConferenceSet.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationInCall extends AbstractNotification implements ICallsApiListener {

    private static final String TAG = "NotificationInCall";
    private final Context mAppContext;
    private final Settings mSettings;
    private final IPhoneCtrlEvents mPhoneC;
    private final NotificationManagerCompat mNotificationManager;
    private final ISettingsObserver mSettingsObserver;
    /**
     * Call ids of the conference legs seen so far. The set's identity hash is the shared
     * notification id for a conference, and onCallEnded empties it.
     */
    private Set<Integer> mConferenceSet = new HashSet<>();
    /**
     * Copy of the setting that the observer refreshes; while it is false, updatePhoneNotification
     * posts nothing.
     */
    private boolean mNotificationsActiveCallEnabled;

    NotificationInCall(Context context, ISettingsReader<ESetting> settings, PhoneController phoneC, NotificationManagerCompat notificationManager) {
        mAppContext = context;
        mNotificationManager = notificationManager;
        mPhoneC = phoneC;
        mSettings = Settings.get(this.mAppContext);
        mNotificationsActiveCallEnabled = settings.getBool(ESetting.NotificationsActiveCallEnabled);

        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onSettingsChanged(final Set<ESetting> what) {
                if (what.contains(ESetting.NotificationsActiveCallEnabled)) {
                    mNotificationsActiveCallEnabled = settings.getBool(ESetting.NotificationsActiveCallEnabled);
                    // Turning the setting on shows the notification for the active call at once
                    // instead of waiting for the next call event.
                    if (mNotificationsActiveCallEnabled) {
                        updatePhoneNotification(mPhoneC.getCallsApi().getActiveCall());
                    } else {
                        // This cancels every tracked call notification, whatever id it was
                        // posted under.
                        NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.Call, mNotificationManager);
                    }
                }
            }
        };

        // The observer is held weakly, so the mSettingsObserver field keeps it alive. It is
        // notified for NotificationsEnabled as well but reacts only to
        // NotificationsActiveCallEnabled.
        Settings.get(this.mAppContext).attachWeakObserver(mSettingsObserver,
                EnumSet.of(ESetting.NotificationsEnabled, ESetting.NotificationsActiveCallEnabled));
        mPhoneC.getCallsApi().addListener(this);
    }

    @Override
    NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
        NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(mAppContext, mSettings, params);

        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
        builder.setColor(Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
        builder.setColorized(true);
        intent.setAction(params.intentAction);
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, params.notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        return builder;
    }

    @Override
    void createNotification(NotificationCompat.Builder builder, NotificationParams params) {
        Notification notification = builder.build();
        // The raw flags are ORed onto the built notification, so bits the builder does not take
        // from params, such as FLAG_SHOW_LIGHTS, still apply.
        notification.flags |= params.flags;

        NotificationHelper.postNotification(params.notificationID, notification, mNotificationManager);

        NotificationHelper.addToActiveMap(params);
    }

    @Override
    void setupNotification() {

    }

    @Override
    void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) this.mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager == null) {
            Log.e(TAG, "Notification manager is not created");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            CharSequence channelName = this.mAppContext.getString(R.string.tNotificationChannelCallsTitle);
            NotificationChannel notificationChannel = new NotificationChannel(NotificationHelper.CALL_CHANNEL_ID, channelName, importance);

            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            // Passing a null sound keeps the channel silent while leaving its audio attributes as
            // they are.
            notificationChannel.setSound(null, notificationChannel.getAudioAttributes());
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    void addActionButtons(NotificationCompat.Builder builder, NotificationParams params) {

    }

    @Override
    void handleAction(Intent intent) {

    }

    @Override
    void destroy() {
        Settings.get(mAppContext).detachObserver(mSettingsObserver);
        mPhoneC.getCallsApi().removeListener(this);
    }

    private void updatePhoneNotification(CallInfo callInfo) {
        // Returns without posting while the setting is off; states other than outgoing, incoming
        // and active also return further down.
        if (!mNotificationsActiveCallEnabled) {
            return;
        }

        Log.d(TAG, "Phone status changed");

        int notificationId = NotificationHelper.generateActiveCallNotificationId(callInfo.getCallId());
        // For a conference, each conference leg's call id is added to mConferenceSet, and the
        // notification id becomes that set's identity hash. The hash stays the same while the
        // field holds the same set object, so all legs update one notification. A plain call uses
        // its call id plus 8000, so call 5 gives 8005.
        if (callInfo.isConference()) {
            List<CallInfo> conferenceList = ListUtils.filter(mPhoneC.getCallsApi().getCalls(), info -> info.isConference());
            for (int i = 0; i < conferenceList.size(); i++) {
                int conferenceItemId = conferenceList.get(i).getCallId();
                mConferenceSet.add(conferenceItemId);
            }
            notificationId = System.identityHashCode(mConferenceSet);
        }
        Log.d(TAG, "incall notification id: " + notificationId);

        NotificationParams.ENotificationType notificationType;
        notificationType = NotificationParams.ENotificationType.Call;
        String tickerText = null;
        String contentTitle = "";
        String contentText = callInfo.getRemoteDisplayName();
        boolean soundVibration = false;

        // Milliseconds since the call's start time, passed on as the params timestamp.
        long timeElapsed = System.currentTimeMillis() - callInfo.getCallTimeMs();

        Log.d(TAG, "callInfo.getState(): " + callInfo.getState());
        if (callInfo.getState() == CallInfo.ECallState.OUTGOING) {
            contentTitle = mAppContext.getString(R.string.tOutgoingCall);
        } else if (callInfo.getState() == CallInfo.ECallState.INCOMING) {
            contentTitle = mAppContext.getString(R.string.tIncomingCall);
            soundVibration = true;
        } else if (callInfo.getState() == CallInfo.ECallState.ACTIVE) {
            List<CallInfo> callList = mPhoneC.getCallsApi().getCalls();
            // For a conference with at least two calls, the text names the first two entries of
            // the calls list.
            if (callInfo.isConference() && callList.size() > 1) {
                contentTitle = mAppContext.getString(R.string.tConferenceCallInProgress);
                String displayName1 = callList.get(0).getRemoteDisplayName();
                String displayName2 = callList.get(1).getRemoteDisplayName();
                contentText = mAppContext.getString(R.string.tOneAndTwo, displayName1, displayName2);
            } else {
                contentTitle = mAppContext.getString(R.string.tCallInProgress);
            }
        } else {
            return;
        }

        NotificationParams newParams = NotificationHelper.updateNotificationParams(notificationId, R.drawable.ic_stat_notify_incall, tickerText, contentTitle, contentText, null, -1, "com.lanvino.voip.action.ACTIVE_CALL",
                notificationType, null, soundVibration, NotificationCompat.PRIORITY_HIGH, timeElapsed);

        NotificationCompat.Builder builder = createNotificationBuilder(newParams);

        // Only an active call shows a running chronometer.
        if (callInfo.getState() == CallInfo.ECallState.ACTIVE) {
            builder.setUsesChronometer(true);
        }
        createNotification(builder, newParams);
    }

    @Override
    public void onActiveCallChanged(@NonNull CallInfo activeCall) {
        updatePhoneNotification(activeCall);
    }

    @Override
    public void onNewCall(@NonNull CallInfo callInfo, boolean onlyCall) {

    }

    @Override
    public void onCallUpdated(@NonNull CallInfo callInfo) {
        // When this condition holds, the leg's own per-call notification is cancelled, since
        // conference legs are shown under the shared conference id.
        if (callInfo.isConference() && !mConferenceSet.contains(callInfo)) {
            NotificationHelper.cancelNotifications(NotificationHelper.generateActiveCallNotificationId(callInfo.getCallId()), NotificationParams.ENotificationType.Call, mNotificationManager);
        }

        // Only an active call that is also the most important call refreshes the notification, so
        // updates from other legs do not replace it.
        if (callInfo.getState() == CallInfo.ECallState.ACTIVE) {
            if (callInfo.equals(mPhoneC.getCallsApi().getMostImportantCall())) {
                Log.d(TAG, "onCallUpdated: " + callInfo.getState().name());
                updatePhoneNotification(callInfo);
            }
        }
    }

    @Override
    public void onCallEnded(@NonNull CallInfo call, boolean noCallsLeft) {
        // Every call end first cancels the conference notification and empties the set; a
        // conference that remains gets a new entry when updatePhoneNotification runs again.
        NotificationHelper.cancelNotifications(System.identityHashCode(mConferenceSet), NotificationParams.ENotificationType.Call, mNotificationManager);
        mConferenceSet.clear();

        if (noCallsLeft) {
            NotificationHelper.cancelNotifications(NotificationHelper.generateActiveCallNotificationId(call.getCallId()), NotificationParams.ENotificationType.Call, mNotificationManager);
        } else {
            // When other calls remain, the ended call's notification is cancelled first only on
            // API 26 and later; the notification is then rebuilt for the most important remaining
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.cancelNotifications(NotificationHelper.generateActiveCallNotificationId(call.getCallId()), NotificationParams.ENotificationType.Call, mNotificationManager);
            }

            updatePhoneNotification(mPhoneC.getCallsApi().getMostImportantCall());
        }

        // When the calls list is empty, every tracked Call notification is cancelled.
        if (mPhoneC.getCallsApi().getCalls().size() == 0) {
            NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.Call, mNotificationManager);
        }
    }

    @Override
    public void onCallRecordingStartRequested() {

    }

    @Override
    public void onCallRecordingStatusChanged() {

    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation eOrientation) {

    }

    @Override
    public void onOutputChanged(@NonNull EPhoneAudioOutput output) {

    }

    @Override
    public void onInputChanged(boolean muted) {

    }

    @Override
    public void onCaptureDevicesListUpdated() {

    }
}
