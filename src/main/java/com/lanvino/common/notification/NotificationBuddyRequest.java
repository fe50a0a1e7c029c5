/*
 * Keeps the buddy request notification in step with the count of new buddy requests and with the
 * NotificationsBuddyRequestEnabled setting. The constructor caches the setting, attaches observers
 * to the request count and to settings, and creates the requests channel on Android O and later.
 * Changes to the count and to the setting both lead to updateBuddySubscReqNotification, which
 * either posts a notification under the XmppSubscRequest ordinal or cancels that same id. destroy
 * detaches both observers.
 */
package com.lanvino.common.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NotificationBuddyRequest extends AbstractNotification
{
	private static final String TAG = "NotificationBuddyRequest";

	@NotNull
	private final ISettingsReader<ESetting> mSettings;
	private final NotificationManagerCompat		mNotificationManager;
	private final Context mAppContext;
	private final BuddyRequests mBuddyRequests;

	/**
	 * Cached copy of the setting. Only the settings observer refreshes it, and
	 * updateBuddySubscReqNotification returns at once while it is false, so count changes leave
	 * the notification alone when the feature is off.
	 */
	private boolean mNotificationsBuddyRequestEnabled;

	private final ISettingsObserver mSettingsObserver;

	NotificationBuddyRequest(Context context,
							 ISettingsReader<ESetting> settings,
							 NotificationManagerCompat notificationManager, BuddyRequests buddyRequests)
	{
		mAppContext = context;
		mSettings = settings;
		mNotificationManager = notificationManager;
		mBuddyRequests = buddyRequests;

		mNotificationsBuddyRequestEnabled = mSettings.getBool(ESetting.NotificationsBuddyRequestEnabled);

		// mBuddyRequestNumberObserver is a field initializer, so it is already assigned when this
		// constructor body runs, even though it is declared further down.
		mBuddyRequests.getBuddyRequestNumberObservable().attachWeakObserver(mBuddyRequestNumberObserver);

		mSettingsObserver = new ISettingsObserver() {
			@Override
			public void onSettingsChanged(Set<ESetting> modifiedItems) {
				// The observer is also registered for NotificationsEnabled, but only a change to
				// NotificationsBuddyRequestEnabled is acted on here.
				if (modifiedItems.contains(ESetting.NotificationsBuddyRequestEnabled)) {
					mNotificationsBuddyRequestEnabled = mSettings.getBool(ESetting.NotificationsBuddyRequestEnabled);
					if (mNotificationsBuddyRequestEnabled) {
						updateBuddySubscReqNotification(false);
					} else {
						// The id is the XmppSubscRequest ordinal, the same id a post uses, so this
						// removes whatever buddy request notification is showing.
						mNotificationManager.cancel(ENotificationType.XmppSubscRequest.ordinal());
					}
				}
			}
		};

		Settings.get(mAppContext).attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.NotificationsBuddyRequestEnabled));

		createNotificationChannel();
	}

	@Override
	void handleAction(Intent intent) {
		//Nothing to handle
	}

	@Override
	void setupNotification() {
		//Nothing to set up
	}

	@Override
	void createNotification(Builder builder, NotificationParams params) {
		Notification notification = builder.build();

		// OR-ing keeps the flags the builder already set and adds the ones carried by the params.
		notification.flags = notification.flags | params.flags;

		// The notification is posted first and then recorded in the helper's active map, keyed by
		// the data in params.
		NotificationHelper.postNotification(params.notificationID, notification, mNotificationManager);
		NotificationHelper.addToActiveMap(params);
	}

	@Override
	void createNotificationChannel() {
		NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			Log.e(TAG, "Notification manager is not created");
			return;
		}

		// Channels exist only from Android O. Creating a channel whose id already exists does not
		// add a duplicate, so this is harmless on every construction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = mAppContext.getString(R.string.tNotificationChannelRequestsTitle);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("requests_channel_id", channelName, importance);
			channel.enableVibration(true);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
		Builder builder = NotificationHelper.createNotificationBuilder(mAppContext, mSettings, params);
		// Auto-cancel removes the notification when the user taps it.
		builder.setWhen(System.currentTimeMillis()).setAutoCancel(true);
		if (params.soundVibration){
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			// The pattern alternates off and on times in milliseconds: start at once, vibrate 1000
			// ms, then pause 1000 ms. On Android O and later the channel's own settings take the
			// place of this sound and vibration.
			long[] VIBRATE_PATTERN = new long[] { 0, 1000, 1000};
			builder.setVibrate(VIBRATE_PATTERN);
		}

		return builder;
	}

	@Override
	void addActionButtons(Builder builder, NotificationParams params) {
		//No button to be added
	}

	@Override
	void destroy() {
		Settings.get(mAppContext).detachObserver(mSettingsObserver);
		mBuddyRequests.getBuddyRequestNumberObservable().detachObserver(mBuddyRequestNumberObserver);
	}

	/**
	 * The existing comment describes the two branches. When newRequestsCount is 0 but older
	 * requests remain, neither branch runs, and the current notification stays as it is.
	 */
	private IBuddyRequestNumberObserver mBuddyRequestNumberObserver = new IBuddyRequestNumberObserver() {
		@Override
		public void onBuddyRequestNumberChanged(int newRequestsCount, int allRequestsCount) {
			// Any pending requests post or refresh the notification; otherwise, if there are no
			// requests at all, it is cancelled.
			if (newRequestsCount > 0) {
				updateBuddySubscReqNotification(true);
			} else if (allRequestsCount == 0) {
				updateBuddySubscReqNotification(false);
			}
		}
	};


	@SuppressLint("StringFormatInvalid")
	private void updateBuddySubscReqNotification(boolean doUpdate) {
        if (!mNotificationsBuddyRequestEnabled) {
        	return;
		}

        // The count is read again from mBuddyRequests instead of being taken from the observer's
        // arguments, so both callers see the current value.
        int requestNumber = mBuddyRequests.getNewRequestsCount();
        if (doUpdate && requestNumber > 0) {
			String text;
			// For example, 3 new requests format tNewBuddyRequestMultiple with 3, while exactly 1
			// uses the singular tNewBuddyRequest string.
			if (requestNumber > 1) {
				text = mAppContext.getString(R.string.tNewBuddyRequestMultiple, requestNumber);
			} else {
				text = mAppContext.getString(R.string.tNewBuddyRequest);
			}

			// Posting always uses the XmppSubscRequest ordinal as the id, so a refresh replaces
			// the earlier notification rather than adding a second one.
			NotificationParams params = NotificationHelper.updateNotificationParams(
					ENotificationType.XmppSubscRequest.ordinal(),
					R.drawable.ic_stat_notify_new_buddy,
					null,
					text,
					null,
					null,
					0,
					"NOTIFICATION_NEW_BUDDY_REQUEST",
					ENotificationType.XmppSubscRequest,
					null,
					true,
					0,
					System.currentTimeMillis() );

			Builder builder = createNotificationBuilder(params);

			createNotification(builder, params);
		} else {
			mNotificationManager.cancel(ENotificationType.XmppSubscRequest.ordinal());
		}
	}
}
