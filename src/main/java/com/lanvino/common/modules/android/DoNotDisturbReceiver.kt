/*
 * Reacts to Do Not Disturb changes by asking the app's service to show a prompt for Do Not Disturb
 * policy access. This happens only when that access is missing, at least one call exists and the
 * DoNotDisturbDialogShow setting is false. Every other case ends onReceive quietly; only the
 * already-granted case writes a log line.
 */
package com.lanvino.common.modules.android

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

class DoNotDisturbReceiver(private val settings: ISettingsReader<ESetting>) : BroadcastReceiver() {
    companion object {
        private var TAG = "DoNotDisturbReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(TAG, "Do Not Disturb state changed, intent = $intent")

        // The policy-access check exists only from M onward, so older versions do nothing beyond
        // the first log line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notifManager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (notifManager != null) {
                if (notifManager.isNotificationPolicyAccessGranted) {
                    Log.i(TAG, "DND access is already granted, ignoring")
                } else {
                    val activeCalls = BriaGraph.phoneCtrl.getCallsApi().calls
                    // When the phone controller reports no calls, the change is ignored, which
                    // ties the prompt to a call in progress.
                    if (activeCalls.size > 0 && intent != null) {
                        if (!settings.getBool(ESetting.DoNotDisturbDialogShow)) {
                            // Start the service to show the DND access request prompt
                            val brandedIntent = Intent("DND_STATE_CHANGED", null, context, ModuleClassFinder.getInstance().serviceClass)
                            Log.i(TAG, "Starting service to display the DND prompt (if not already started), intent = $brandedIntent")
                            // The service learns of the change only through the DND_STATE_CHANGED
                            // action, because nothing from the received broadcast is copied into
                            // this intent.
                            AndroidUtils.startServiceCompat(context, brandedIntent, TAG)
                        }
                    }
                }
            }
        }
    }
}
