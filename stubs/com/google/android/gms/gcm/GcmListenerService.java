// Stand-in for com.google.android.gms.gcm.GcmListenerService of Google Play services GCM
// (play-services-gcm), which no registry here serves. No GCM connection exists: a push intent that
// reaches the service (GcmBroadcastReceiver starts it through startWakefulService) is handed to
// onMessageReceived with its sender, and the wake lock is then released.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            // Here every intent goes to onMessageReceived, whatever its message type; the library
            // passes deleted-message and send notices to callbacks of their own.
            onMessageReceived(from, data);
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
