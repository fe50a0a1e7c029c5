package com.lanvino.common.modules.android

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

import com.lanvino.common.network.ConnectivityReceiver
import com.lanvino.common.util.CrashInDebug

class AppLifetimeReceivers(
    private val application: Application,
    private val backgroundForegroundScreenOffReceiver: BackgroundForegroundScreenOffReceiver,
    private val screenOnOffReceiver: ScreenOnOffReceiver,
    private val powerConnectionReceiver: PowerConnectionReceiver,
    private val doNotDisturbReceiverGetter: () -> DoNotDisturbReceiver,
    // Only delegate to the real instance when the API level supports it. On older APIs we will
    // never consume an instance, allowing references to APIs that don't exist until later versions
) {

    private var doNotDisturbReceiver: DoNotDisturbReceiver? = null
    private val connectivityReceiver = ConnectivityReceiver()
    private val callActionReceiver: BroadcastReceiver = BrandableCallActionReceiver()
    private val localeChangeReceiver = LocaleChangedReceiver()

    companion object {
        private const val LOG_TAG = "AppLifetimeReceivers"
    }

    fun register() {
        application.registerReceiver(backgroundForegroundScreenOffReceiver, BackgroundForegroundScreenOffReceiver.intentFilter)
        application.registerReceiver(screenOnOffReceiver, ScreenOnOffReceiver.intentFilter)
        application.registerReceiver(localeChangeReceiver, LocaleChangedReceiver.intentFilter)
        application.registerReceiver(connectivityReceiver, ConnectivityReceiver.intentFilter)
        application.registerReceiver(powerConnectionReceiver, PowerConnectionReceiver.getIntentFilter())
        // The action string must match the one BrandableCallActionReceiver checks, or every
        // broadcast it receives is dropped; a call intent carries its number as tel: or sip: data.
        val callIntentFilter = IntentFilter(application.packageName + ".action.CALL")
        callIntentFilter.addDataScheme("tel")
        callIntentFilter.addDataScheme("sip")
        // From TIRAMISU onward a runtime-registered receiver must declare whether it is exported.
        // NOT_EXPORTED keeps the CALL action limited to this app; before that, the signature
        // permission the manifest declares does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(callActionReceiver, callIntentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(callActionReceiver, callIntentFilter, application.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
        // The DND receiver is only created on M and later. The getter is never invoked below that,
        // so the receiver's API references are never touched on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            doNotDisturbReceiver = doNotDisturbReceiverGetter.invoke()
            application.registerReceiver(doNotDisturbReceiver, IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED))
        }
    }

    /**
     * Each receiver is unregistered on its own, so one failure such as "not registered" does not
     * stop the rest. Failures only crash debug builds.
     */
    fun unregister() {
        listOf<BroadcastReceiver>(
            backgroundForegroundScreenOffReceiver,
            screenOnOffReceiver,
            localeChangeReceiver,
            powerConnectionReceiver,
            connectivityReceiver,
            callActionReceiver,
        )
            .forEach { receiver ->
                try {
                    application.unregisterReceiver(receiver)
                } catch (e: Exception) {
                    CrashInDebug.with(LOG_TAG, e)
                }
            }
        // This is null when register() never ran on M or later, in which case there is nothing to
        // unregister.
        doNotDisturbReceiver?.let { receiver ->
            try {
                application.unregisterReceiver(receiver)
            } catch (e: Exception) {
                CrashInDebug.with(LOG_TAG, e)
            }
        }
    }
}
