/*
 * Schedules one-shot call reminder alarms through AlarmManager and tells registered observers when
 * one fires. scheduleCallReminder puts the name, date, details, a random alarm id and the app
 * package into a broadcast Intent, then records the id in mCallReminderAlarmIds. The receiver
 * registered by the constructor checks and removes that id, then notifies observers through
 * fireOnCallReminder. The id set is the state that scheduling, delivery and clearing share.
 * shutdown cancels every recorded alarm before it unregisters the receiver.
 */
package com.lanvino.common.controller.calllog;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.lanvino.common.R;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.SyncObservableDelegate;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class CallReminders {
	private static final String TAG = "CallReminders";
	private static final String ACTION_CALL_REMINDER = "ACTION_CALL_REMINDER";
	public static final String KEY_CALL_REMINDER_NAME = "KEY_CALL_REMINDER_NAME";
	public static final String KEY_CALL_REMINDER_DATE = "KEY_CALL_REMINDER_DATE";
	private static final String KEY_CALL_REMINDER_CONTENT = "KEY_CALL_REMINDER_CONTENT";
	private static final String KEY_CALL_REMINDER_ID = "KEY_CALL_REMINDER_ID";
	private static final String KEY_CALL_REMINDER_PACKAGE_NAME = "KEY_CALL_REMINDER_PACKAGE_NAME";

	/**
	 * Called once for each reminder that is delivered, with the stored extras or the unknown and
	 * undetermined default strings.
	 */
	public interface IObserver {
		void onCallReminder(String aName, String aDate, String aDetails);
	}

	private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<IObserver>();
	/**
	 * Ids of alarms that are scheduled but not yet delivered or cleared; each id is also the
	 * PendingIntent request code.
	 */
	private Set<Integer> mCallReminderAlarmIds = new HashSet<Integer>();
	/**
	 * Random ints give each reminder its own request code, so FLAG_UPDATE_CURRENT on a new
	 * reminder does not replace the extras of another pending one.
	 */
	private final SecureRandom mAlarmIdGenerator = new SecureRandom();

	private BroadcastReceiver mCallReminderAlarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rejects any intent whose action is not ACTION_CALL_REMINDER before any extras are
			// read.
			Preconditions.checkArgument(ACTION_CALL_REMINDER.equals(intent.getAction()),
					"Invalid call reminder action");

			Log.d(TAG, "Call reminder alarm goes off! Intent = " + intent);

			if (intent.getExtras() != null) {
				String unknown = mApplication.getString(R.string.pr_status_unknown);
				String undetermined = mApplication.getString(R.string.pr_status_undetermined);

				/* if this alarm doesn't belong to us, we don't notify listeners */
				String packageName = intent.getExtras().getString(KEY_CALL_REMINDER_PACKAGE_NAME, unknown);
				// Broadcasts that carry another package name are dropped before the id set is
				// touched.
				if (!packageName.equals(mApplication.getPackageName())) {
					return;
				}
				
				/* only alarms scheduled by this instance are reported */
				int alarmId = intent.getExtras().getInt(KEY_CALL_REMINDER_ID, 0);
				// remove both checks the id and consumes it, so a repeated broadcast with the same
				// id is reported at most once; a missing id extra reads as 0 and passes only if 0
				// was actually scheduled.
				if (!mCallReminderAlarmIds.remove(alarmId)) {
					return;
				}

				// A missing name or date falls back to the unknown string; missing content falls
				// back to undetermined.
				String name = intent.getExtras().getString(KEY_CALL_REMINDER_NAME, unknown);
				String date = intent.getExtras().getString(KEY_CALL_REMINDER_DATE, unknown);
				String content = intent.getExtras().getString(KEY_CALL_REMINDER_CONTENT, undetermined);

				fireOnCallReminder(name, date, content);

				Log.d(TAG, "Sent notification request for: Name = " + name + ", Date = " + date + ", Content = "
						+ content + ", ID = " + alarmId + ", request code = " + alarmId);
			}
		}

	};

	private final Application mApplication;

	/**
	 * The receiver is live from construction, so shutdown must be called to unregister it and
	 * cancel pending alarms.
	 */
	public CallReminders(Application aApplication) {
		mApplication = aApplication;
		init();
	}

	private void init() {
		IntentFilter callReminderFilter = new IntentFilter(ACTION_CALL_REMINDER);
		mApplication.registerReceiver(mCallReminderAlarmReceiver, callReminderFilter);
	}

	public void scheduleCallReminder(@NonNull String aName, @NonNull String aDate, @NonNull String aDetails,
			@Size(min = 1000L) int aDelayMs) {
		Log.d(TAG, "Scheduling... Name = " + aName + ", Date = " + aDate + ", Content = " + aDetails + ", Delay = "
				+ aDelayMs);

		int alarmId = mAlarmIdGenerator.nextInt();

		Intent callReminderIntent = new Intent(ACTION_CALL_REMINDER);
		callReminderIntent.setPackage(mApplication.getPackageName());
		callReminderIntent.putExtra(KEY_CALL_REMINDER_NAME, aName);
		callReminderIntent.putExtra(KEY_CALL_REMINDER_DATE, aDate);
		callReminderIntent.putExtra(KEY_CALL_REMINDER_CONTENT, aDetails);
		callReminderIntent.putExtra(KEY_CALL_REMINDER_ID, alarmId);
		callReminderIntent.putExtra(KEY_CALL_REMINDER_PACKAGE_NAME, mApplication.getPackageName());

		// Using alarmId as the request code keeps this PendingIntent apart from others with the
		// same action and package.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(mApplication, alarmId, callReminderIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The elapsed-realtime base keeps counting during sleep and ignores wall-clock changes;
		// for example, a 5000 ms delay fires 5 s after this call, and the WAKEUP type wakes the
		// device.
		long triggerTime = SystemClock.elapsedRealtime() + aDelayMs;
		AlarmManager alarmMgr = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
		if (alarmMgr != null) {
			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, alarmIntent);
			// The id is recorded only after the alarm is set, so a missing AlarmManager leaves no
			// stale entry.
			mCallReminderAlarmIds.add(alarmId);

			Log.d(TAG, "Scheduled call reminder alarm with ID " + alarmId + ", request code = " + alarmId);
		}
	}

	private void clearAllCallReminders() {
		Log.d(TAG, "Clearing all call reminders...");

		// Extras are left out because PendingIntent matching compares action, package and request
		// code but not extras, so the lookup below finds each scheduled PendingIntent.
		Intent callReminderIntent = new Intent(ACTION_CALL_REMINDER);
		callReminderIntent.setPackage(mApplication.getPackageName());
		AlarmManager alarmMgr = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
		if (alarmMgr != null) {
			for (int alarmId : mCallReminderAlarmIds) {
				PendingIntent alarmIntent = PendingIntent.getBroadcast(mApplication, alarmId, callReminderIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				alarmMgr.cancel(alarmIntent);

				Log.d(TAG, "Cleared reminder with request code = " + alarmId);
			}
		}
		// The set is emptied even when AlarmManager is unavailable, so later broadcasts for these
		// ids are ignored.
		mCallReminderAlarmIds.clear();
	}

	public void shutdown() {
		clearAllCallReminders();
		// Alarms are cancelled before the receiver is unregistered.
		mApplication.unregisterReceiver(mCallReminderAlarmReceiver);
	}

	private void fireOnCallReminder(final @NonNull String aName, final @NonNull String aDate, final @NonNull String aDetails) {
		// Observers run on the thread that ran onReceive, which is the main thread for a receiver
		// registered without a Handler.
		mObservers.notifyObservers(aObserver -> aObserver.onCallReminder(aName, aDate, aDetails));
	}

	/**
	 * Callers subscribe here; the field itself is returned, not a copy.
	 */
	public IObservable<IObserver> getObservable() {
		return mObservers;
	}
}
