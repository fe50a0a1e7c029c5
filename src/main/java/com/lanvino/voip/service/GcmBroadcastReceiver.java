/*
 * Receives push intents and, unless Firebase push is enabled, redirects them to
 * GcmIntentService_new as a wakeful service start. When Firebase is enabled, it cancels the
 * broadcast result and does nothing else.
 */
package com.lanvino.voip.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.util.Log;
import com.google.android.gms.gcm.GcmReceiver;

public class GcmBroadcastReceiver extends GcmReceiver
{
	private static final String TAG = "GcmBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "onReceive");

		Log.d(TAG,  "GCM received intent: " + intent.getExtras());

		EntryPointTracker.INSTANCE.track(TAG);

		if (PushMessageHelper.isFirebaseEnabled()) {
			Log.d(TAG, "onReceive: GCM is disabled");
			setResultCode(Activity.RESULT_CANCELED);
			return;
		}

		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService_new.class.getName());
		// setFlags replaces any flags the intent already had with FLAG_INCLUDE_STOPPED_PACKAGES
		// alone.
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

		// Start the service, keeping the device awake while the service is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
