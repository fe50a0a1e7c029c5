/*
 * Handles push messages delivered through the GCM listener, passing each non-empty bundle to
 * PushMessageHelper.consume unless Firebase push is enabled. Creation is recorded with the entry
 * point tracker.
 */
package com.lanvino.voip.service;

import android.os.Bundle;

import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.util.Log;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmIntentService_new extends GcmListenerService
{
	private static final String TAG = "GcmIntentService_new";

	public GcmIntentService_new()
	{
	}

	@Override
	public void onMessageReceived(String from, Bundle bundle)
	{
		super.onMessageReceived(from, bundle);

		Log.d(TAG, "GCM message - onMessageReceived: " + bundle.toString());

		if (PushMessageHelper.isFirebaseEnabled()) {
			Log.d(TAG, "Not GCM push");
			return;
		}

		// Empty bundles are dropped; consume gets the sender, a null second argument, this service
		// as context and false.
		if (!bundle.isEmpty())
			PushMessageHelper.consume(from, null, bundle, this, false);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		EntryPointTracker.INSTANCE.track(TAG);
	}
}
