/*
 * Broadcast receiver that publishes Background to BackgroundOrForegroundObservable each time the
 * screen turns off; intentFilter matches only that action.
 */
package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * When the screen turns off the user no longer sees the app, so it is in the background.
 */
class BackgroundForegroundScreenOffReceiver : BroadcastReceiver() {

    companion object {
        val intentFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The action is checked again before acting, and screen-on is never turned into Foreground
        // here.
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
        }
    }
}
