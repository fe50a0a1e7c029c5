/*
 * Registers a weak observer with CallReminders in the constructor. Each time a reminder fires, the
 * observer stores its name and date, builds params through NotificationHelper and posts the
 * notification. createNotificationBuilder reads the stored name and date back into the tap intent,
 * which targets the main activity. destroy detaches the observer, and the handleAction,
 * setupNotification and addActionButtons hooks do nothing.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.calllog.CallReminders;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;

/**
 * Posts a reminder to call someone back when one of the scheduled call reminders fires. Tapping it
 * opens the call log with the reminder's name and date; a newer reminder replaces the shown one.
 */
public class NotificationCallReminder extends AbstractNotification {
	private static final String TAG = "NotificationCallReminder";

	private final Context mAppContext;
	private final ISettingsReader<ESetting> mSettings;
	private final NotificationManagerCompat mNotificationManager;
	private final CallReminders mCallReminders;

	private String mReminderName;
	private String mReminderDate;

	/**
	 * Package-private, so only this package creates it.
	 */
	NotificationCallReminder(Context context, ISettingsReader<ESetting> settings,
							 NotificationManagerCompat notificationManager, CallReminders callReminders) {
		mAppContext = context;
		mSettings = settings;
		mNotificationManager = notificationManager;
		mCallReminders = callReminders;

		// Weak attachment: the observer is kept in a field so it stays registered.
		mCallReminders.getObservable().attachWeakObserver(mCallRemindersObserver);

		// Registers the reminders channel up front; on Android O and later a notification is shown
		// only if its channel exists.
		createNotificationChannel();
	}

	/**
	 * Java runs field initializers before the constructor body, so this observer already exists
	 * when the constructor attaches it.
	 */
	private final CallReminders.IObserver mCallRemindersObserver = new CallReminders.IObserver() {
		@Override
		public void onCallReminder(String aName, String aDate, String aDetails) {
			mReminderName = aName;
			mReminderDate = aDate;

			// Built fresh for each reminder from the fired name, details and date, stamped with
			// the current time. The resulting notificationID, intentAction, soundVibration and now
			// are what the builder reads.
			NotificationParams params = NotificationHelper.updateNotificationParams(
					ENotificationType.CallReminder.ordinal(),
					R.drawable.ic_stat_notify_call_missed,
					null,
					aName,
					aDetails,
					aDate,
					0,
					GlobalConstants.INTENT_ACTION_DECLINE_REMINDER,
					ENotificationType.CallReminder,
					null,
					true,
					0,
					System.currentTimeMillis());

			// The builder reads mReminderName and mReminderDate, which is why they are assigned
			// first.
			createNotification(createNotificationBuilder(params), params);
		}
	};

	@Override
	void handleAction(Intent intent) {
		//Nothing to handle
	}

	@Override
	void setupNotification() {
		//Reminders are posted when they fire
	}

	@Override
	void createNotification(Builder builder, NotificationParams params) {
		Notification notification = builder.build();
		// ORs in the params' extra flags and keeps the ones build already set.
		notification.flags = notification.flags | params.flags;

		NotificationHelper.postNotification(params.notificationID, notification, mNotificationManager);
		// Also records the notification in NotificationHelper's map of active notifications.
		NotificationHelper.addToActiveMap(params);
	}

	@Override
	void createNotificationChannel() {
		NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// A null system service only logs, and no channel is made.
		if (notificationManager == null) {
			Log.e(TAG, "Notification manager is not created");
			return;
		}

		// Channels exist only from Android O on; earlier versions create nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = mAppContext.getString(R.string.tNotificationChannelRemindersTitle);
			NotificationChannel channel = new NotificationChannel(NotificationHelper.REMINDERS_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableVibration(true);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
		Builder builder = NotificationHelper.createNotificationBuilder(mAppContext, mSettings, params);
		// Shows the time the params were built.
		builder.setWhen(params.now).setShowWhen(true);

		// The call log reads the reminder's name and date from the opening intent.
		Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
		intent.setAction(params.intentAction);
		intent.putExtra(CallReminders.KEY_CALL_REMINDER_NAME, mReminderName);
		intent.putExtra(CallReminders.KEY_CALL_REMINDER_DATE, mReminderDate);
		// The notification id doubles as the request code. FLAG_CANCEL_CURRENT drops any earlier
		// PendingIntent with that code, so the extras always carry the latest reminder's name and
		// date.
		builder.setContentIntent(PendingIntent.getActivity(mAppContext, params.notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT));

		// On Android O and later the channel's sound settings decide, whatever setSound says.
		if (params.soundVibration) {
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		return builder;
	}

	@Override
	void addActionButtons(Builder builder, NotificationParams params) {
		//No button to be added
	}

	@Override
	void destroy() {
		// Must pass the same field instance that the constructor attached.
		mCallReminders.getObservable().detachObserver(mCallRemindersObserver);
	}
}
