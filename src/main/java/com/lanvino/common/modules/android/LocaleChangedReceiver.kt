/*
 * Broadcast receiver that forwards the system locale-changed broadcast to LocaleChangeNotifier.
 * intentFilter matches only that action.
 */
package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.ui.LocaleChangeNotifier

/**
 * Passes the system's locale change on to the app's LocaleChangeNotifier.
 */
class LocaleChangedReceiver : BroadcastReceiver() {

    companion object {
        val intentFilter = IntentFilter(Intent.ACTION_LOCALE_CHANGED)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action == Intent.ACTION_LOCALE_CHANGED) {
            LocaleChangeNotifier.notifyLocaleChanged()
        }
    }
}
