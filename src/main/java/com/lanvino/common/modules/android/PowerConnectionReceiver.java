/*
 * Receives power connected and disconnected broadcasts, records each one as an entry point, and,
 * only while the LogoutWhenCharging setting is on, passes the new charging state to the power
 * controller held by BriaGraph. getIntentFilter builds the filter for the two actions the receiver
 * must be registered with.
 */
package com.lanvino.common.modules.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;

public class PowerConnectionReceiver extends BroadcastReceiver {
	private static final String TAG = "PowerConnectionReceiver";

	public static @NonNull IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive()" + intent.toURI());

		// Mark entry point
		EntryPointTracker.INSTANCE.track(TAG);

		// This stays null for any other action, so such an intent is tracked and logged but never
		// reaches the power controller.
		Boolean realState = null;
		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			realState = true;
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			realState = false;
		}

		// Only process on LogoutWhenCharging user prefs:
		if (!Settings.get(context).getBool(ESetting.LogoutWhenCharging))
			return;

		// The setting is read again on every broadcast, so switching it takes effect without
		// registering the receiver again.
		if (realState != null) {
			Log.d(TAG, "onReceive() - calling setPowerConnectionState");
			BriaGraph.INSTANCE.getPowerCtrl().setPowerConnectionState(realState);
		}

	}

}
