/*
 * Keeps the device awake for native code by pairing a partial wake lock with one-shot wake-up
 * alarms. Construction registers a broadcast receiver and acquires the wake lock. Each onSelect
 * schedules an alarm and then releases the lock. When the alarm fires, the receiver reacquires the
 * lock and notifies native code through the stored handle. One ReentrantLock guards the wake lock
 * across these callers, and disable tears everything down.
 */
package com.rendator.sdk.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.RequiresPermission;

import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BackgroundManager {
	long nativeHandle;
	Context appContext;
	PowerManager.WakeLock wakeLock = null;
	private final Lock lock = new ReentrantLock();
	BroadcastReceiver br;
	PendingIntent pi;
	AlarmManager am;	
	PowerManager pm;
	long lastAlarm = 0;
	// Unguessable per instance, so only this app's own alarm reaches the receiver.
	private final String wakeAction = "com.rendator.sdk.android.wakeywakey." + UUID.randomUUID();
	
	public BackgroundManager(long nativeHandle, Context appContext) {
		this.nativeHandle = nativeHandle;
		this.appContext = appContext;
		setup(appContext);
	}
	
	public void onSelect(int interval) {
		try {
			
			lock.lock();
			// Measures time since the last alarm delivery plus the new interval: last alarm 4 s
			// ago with interval 5000 gives 9000 < 10000, so nothing is scheduled and the wake lock
			// stays held.
			if (SystemClock.elapsedRealtime() - lastAlarm + interval >= 1000 * 10) { // allow at most one alarm per 10 seconds
				com.rendator.sdk.Log.v("CPCAPI2", "BackgroundManager::onSelect(..) - " + interval);
				// Picks the strongest alarm the API level allows; setExactAndAllowWhileIdle still
				// fires during Doze.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { 
					am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pi); 
				} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { 
					am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pi); 
				} else { 
					am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pi); 
				} 
				// Released only after the alarm is set, so the device may sleep and is woken by
				// that alarm.
				if (wakeLock != null) { 
					com.rendator.sdk.Log.v("CPCAPI2", "BackgroundManage wakeLock release");
					wakeLock.release(); 
					wakeLock = null; 
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@RequiresPermission(Manifest.permission.WAKE_LOCK)
	public void setup(Context context) {
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				com.rendator.sdk.Log.v("CPCAPI2", "BackgroundManager BroadcastReceiver invoked");
				// Stamped on every delivery to feed the throttle in onSelect.
				lastAlarm = SystemClock.elapsedRealtime();
				try {
					lock.lock();
					if (wakeLock == null) {
						com.rendator.sdk.Log.v("CPCAPI2", "BackgroundManager wakeLock acquire");
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPCAPI2WakelockTag");
						wakeLock.acquire();
					}
				} finally {
					lock.unlock();
				}
				notifyBackgroundManagerOfResume(nativeHandle);
			}
		};

		am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));

		context.registerReceiver(br, new IntentFilter(wakeAction));
		// The explicit package keeps the broadcast within this app.
		pi = PendingIntent.getBroadcast(context, 0, new Intent(wakeAction).setPackage(context.getPackageName()), 0);
		try {
			lock.lock();
			// Held from setup until the first onSelect, so the device cannot sleep before an alarm
			// exists.
			if (wakeLock == null) {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPCAPI2WakelockTag");
				wakeLock.acquire();
			}
		} finally {
			lock.unlock();
		}
	}
	
	public void disable() {
		// Nulling br makes a repeated disable skip unregistering.
		if (br != null && appContext != null) {
			appContext.unregisterReceiver(br);
			br = null;
		}
		
		try {
			lock.lock();
			if (wakeLock != null) { 
				wakeLock.release(); 
				wakeLock = null; 
			}
		} finally {
			lock.unlock();
		}
	}

	private native void notifyBackgroundManagerOfResume(long nativeHandle);
}
