/*
 * Creates and drives a set of per-kind notification helpers and exposes them through one handler.
 * The status helper is built in the constructor; every other helper is built on the main thread
 * when the controllers observable emits, using controllers fetched from BriaGraph at that moment.
 * Each then creates its channel and setupNotifications runs. After that, locale changes re-run
 * setup, and a settings observer on NotificationsEnabled cancels all notifications when they turn
 * off. Setup, action dispatch and destroy fan out to every helper, so they need the controllers
 * emission to have happened first.
 */
package com.lanvino.common.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.Set;

public class NotificationsHandler implements ISettingsObserver, INotificationsHandler {

    private static final String  TAG = "NotificationsHandler";

    /**
     * Application context taken from the passed context, so helpers never hold a shorter-lived
     * context such as an activity.
     */
    private       Context                 mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private       NotificationCallLog                   mNotificationCallLog;
    private       NotificationVM                        mNotificationVM;
    private       NotificationBuddyRequest mNotificationBuddyRequest;
    private       NotificationCallReminder mNotificationCallReminder;
    private       NotificationRemoteDebug mNotificationRemoteDebug;
    private       NotificationInCall           mNotificationInCall;
    private       NotificationIncomingCall      mNotificationIncomingCall;
    /**
     * The only helper built eagerly, which is why createTemporaryStatus and
     * updateServiceNotification can be called before the controllers emission.
     */
    private NotificationStatus        mNotificationStatus;
    private       NotificationMessages       mNotificationMessages;
    private       NotificationChatRoom        mNotificationChatRoom;
    private       NotificationFileTransfer    mNotificationFileTransfer;
    /**
     * Subscription that builds the helpers; disposed in destroy so a late emission cannot rebuild
     * them.
     */
    private       Disposable                  mControllersDisposable;
    private       Disposable                  mLocaleChangeDisposable;

    /**
     * Assigned only inside the controllers callback, so it stays null until that emission arrives.
     */
    private Settings mSettings;

    /**
     * Cached result of NotificationHelper.checkNotificationsEnabled, refreshed on the controllers
     * emission and on each NotificationsEnabled change.
     */
    private boolean mIsNotificationsEnabled = true;

    /**
     * Passed to attachWeakObserver, so onSettingsChanged is called only for this setting.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.NotificationsEnabled);


    public NotificationsHandler(@NonNull Context appContext,
                                final IAccounts accounts,
                                @NonNull Observable<Object> controllersObservable,
                                NotificationManagerCompat notificationManagerCompat,
                                final BuddyRequests buddyRequests,
                                final OwnPresenceManager ownPresenceManager,
                                final IChatApi chatApi,
                                final IImData imData,
                                final IProvisioning provisioning,
                                final Observable<Object> localeChangeObservable) {

        mAppContext = appContext.getApplicationContext();
        mNotificationManager = notificationManagerCompat;
        mNotificationStatus = new NotificationStatus(mAppContext, mNotificationManager, accounts  );

        // Delivered on the main thread, so helper construction, channel creation and the first
        // setup all run there. If the observable errors, the error is only logged and every helper
        // except the status one stays null.
        mControllersDisposable = controllersObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observed -> {
                    mSettings = Settings.get(appContext);
                    mIsNotificationsEnabled = NotificationHelper.checkNotificationsEnabled(mAppContext);
                    // Attached only after mSettings exists; destroy detaches it again.
                    mSettings.attachWeakObserver(this, mObservedSettings);

                    mNotificationCallLog = new NotificationCallLog(mAppContext, BriaGraph.INSTANCE.getPhoneCtrl(), accounts, mNotificationManager, BriaGraph.INSTANCE.getCallLogApi(), provisioning);
                    mNotificationVM = new NotificationVM(mAppContext, mSettings, accounts, mNotificationManager);
                    mNotificationBuddyRequest = new NotificationBuddyRequest(mAppContext, mSettings, mNotificationManager, buddyRequests);
                    mNotificationRemoteDebug = new NotificationRemoteDebug(mAppContext, mNotificationManager, BriaGraph.INSTANCE.getRemoteDebugController(), mSettings);
                    mNotificationCallReminder = new NotificationCallReminder(mAppContext, mSettings, mNotificationManager,  BriaGraph.INSTANCE.getCallReminders());
                    mNotificationInCall = new NotificationInCall(mAppContext, mSettings, BriaGraph.INSTANCE.getPhoneCtrl(), mNotificationManager);
                    mNotificationIncomingCall = new NotificationIncomingCall(mAppContext, accounts, mNotificationManager, ownPresenceManager, BriaGraph.INSTANCE.getPhoneCtrl());
                    mNotificationMessages = new NotificationMessages(mAppContext, mNotificationManager, ownPresenceManager, chatApi, imData);
                    mNotificationChatRoom = new NotificationChatRoom(mAppContext, mNotificationManager, ownPresenceManager, chatApi, imData);
                    mNotificationFileTransfer = new NotificationFileTransfer(mAppContext, mNotificationManager, ownPresenceManager, chatApi, imData);

                    // Channels are created before setupNotifications so that the notifications
                    // posted during setup already have their channels.
                    mNotificationCallLog.createNotificationChannel();
                    mNotificationVM.createNotificationChannel();
                    mNotificationBuddyRequest.createNotificationChannel();
                    mNotificationCallReminder.createNotificationChannel();
                    mNotificationRemoteDebug.createNotificationChannel();
                    mNotificationInCall.createNotificationChannel();
                    mNotificationIncomingCall.createNotificationChannel();
                    mNotificationStatus.createNotificationChannel();
                    mNotificationMessages.createNotificationChannel();
                    mNotificationChatRoom.createNotificationChannel();
                    mNotificationFileTransfer.createNotificationChannel();
                    setupNotifications();

                }, error -> Log.e(TAG, "NotificationsHandler: Failed to load controllers", error));

            // Delivered on the main thread, like the controllers emission. An emission before the
            // controllers are ready is ignored, since the helpers do not exist yet.
            mLocaleChangeDisposable = localeChangeObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(appLocale -> {
                        // This helper is the last one assigned in the controllers callback, so a
                        // non-null value means every other helper exists too.
                        if (mNotificationFileTransfer != null) {
                            setupNotifications();
                        }
                    }, throwable -> CrashInDebug.with(TAG, throwable));
    }


    @Override
    public void destroy() {
        Log.d(TAG, "die: Destroying NotificationHandler");
        // Disposing first stops a pending controllers emission from creating helpers while they
        // are being torn down.
        if (mControllersDisposable != null && !mControllersDisposable.isDisposed()) {
            mControllersDisposable.dispose();
            mControllersDisposable = null;
        }

        if (mLocaleChangeDisposable != null) {
            mLocaleChangeDisposable.dispose();
            mLocaleChangeDisposable = null;
        }
        // Cancels everything posted before the helpers release their own state.
        NotificationHelper.cancelNotifications(mNotificationManager);
        mSettings.detachObserver(this);
        mNotificationCallLog.destroy();
        mNotificationVM.destroy();
        mNotificationBuddyRequest.destroy();
        mNotificationCallReminder.destroy();
        mNotificationRemoteDebug.destroy();
        mNotificationInCall.destroy();
        mNotificationIncomingCall.destroy();
        mNotificationStatus.destroy();
        mNotificationMessages.destroy();
        mNotificationChatRoom.destroy();
        mNotificationFileTransfer.destroy();
        Log.d(TAG, "die: Destroyed NotificationHandler");
    }

    // ISettingsObserver //
    @Override
    public void onSettingsChanged(final Set<ESetting> settings) {
        // Re-reads the enabled state through NotificationHelper rather than trusting the setting
        // alone. Only the off case acts here: turning notifications back on posts nothing until
        // the next setupNotifications call.
        if (settings.contains(ESetting.NotificationsEnabled)) {
            mIsNotificationsEnabled = NotificationHelper.checkNotificationsEnabled(mAppContext);
            if (!mIsNotificationsEnabled) {
                NotificationHelper.cancelNotifications(mNotificationManager);
            }
        }
    }
    // end of ISettingsObserver //

    @Override
    public void notifyServiceAvailable() {
        // Service availability triggers a full re-setup of every helper.
        setupNotifications();
    }

    @Override
    public void setupNotifications() {
        // With notifications disabled no helper is touched, so nothing is posted or refreshed.
        if (!NotificationHelper.checkNotificationsEnabled(mAppContext)) {
            return;
        }

        mNotificationStatus.setupNotification();
        mNotificationMessages.setupNotification();
        mNotificationCallLog.setupNotification();
        mNotificationVM.setupNotification();
        mNotificationBuddyRequest.setupNotification();
        mNotificationCallReminder.setupNotification();
        mNotificationRemoteDebug.setupNotification();
        mNotificationInCall.setupNotification();
        mNotificationIncomingCall.setupNotification();
        mNotificationChatRoom.setupNotification();
        mNotificationFileTransfer.setupNotification();
    }

    @Override
    public void handleActions(final Intent intent) {
        // Every helper receives every intent in this fixed order; handleAction returns nothing, so
        // there is no stop after the first helper.
        mNotificationCallLog.handleAction(intent);
        mNotificationVM.handleAction(intent);
        mNotificationBuddyRequest.handleAction(intent);
        mNotificationCallReminder.handleAction(intent);
        mNotificationRemoteDebug.handleAction(intent);
        mNotificationInCall.handleAction(intent);
        mNotificationIncomingCall.handleAction(intent);
        mNotificationStatus.handleAction(intent);
        mNotificationMessages.handleAction(intent);
        mNotificationChatRoom.handleAction(intent);
        mNotificationFileTransfer.handleAction(intent);
    }

    public void createTemporaryStatus(ControllersService service) {
        // Reads the raw NotificationsEnabled setting instead of mIsNotificationsEnabled, so this
        // works even before the controllers emission has filled the cached flag.
        final Settings settings = Settings.get(mAppContext);
        if (settings.getBool(ESetting.NotificationsEnabled)) {
            mNotificationStatus.createTemporaryStatus(service);
        }
    }

    public void updateServiceNotification() {
        // Refreshes only the status notification; this works before the controllers emission
        // because that helper is built in the constructor.
        mNotificationStatus.setupNotification();
    }
}
