/*
 * Broadcast receiver for screen-on and screen-off, both matched by intentFilter, that turns each
 * broadcast into an interactive flag and passes it to every IDeviceInteractivityChanged observer.
 * Each instance owns its own observable, so observers must attach to the same instance that was
 * registered.
 */
package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Tells its observers when the screen turns on or off.
 */
class ScreenOnOffReceiver : BroadcastReceiver() {

    private val observable = SyncObservableDelegate<IDeviceInteractivityChanged>()

    companion object {
        private const val TAG = "ScreenOnOffReceiver"

        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
    }

    fun getDeviceInteractivityObservable(): IObservable<IDeviceInteractivityChanged> = observable

    override fun onReceive(context: Context, intent: Intent) {
        // True for ACTION_SCREEN_ON and false for ACTION_SCREEN_OFF; any other action returns
        // before logging or notifying.
        val interactive = when (intent.action) {
            Intent.ACTION_SCREEN_ON -> true
            Intent.ACTION_SCREEN_OFF -> false
            else -> return
        }
        Log.d(TAG, "Device interactive: $interactive")
        observable.notifyObservers(INotificationAction { it.onDeviceInteractivityChanged(interactive) })
    }
}
