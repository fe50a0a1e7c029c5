// Stand-in for com.google.android.gms.gcm.GcmReceiver of Google Play services GCM
// (play-services-gcm), which no registry here serves. GCM itself cannot be had: this only gives
// GcmBroadcastReceiver its base class, a wakeful receiver (setResultCode, startWakefulService).
package com.google.android.gms.gcm;

import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * The body is empty here; the library's receiver is concrete and itself forwards GCM intents to
 * the listener service.
 */
public abstract class GcmReceiver extends WakefulBroadcastReceiver {
}
