/*
 * Forwards broadcasts carrying this package's CALL action to the service class that
 * ModuleClassFinder supplies. It reuses the received intent, so the intent's data and extras reach
 * the service.
 */
package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

/**
 * A receiver which forwards this package's CALL action intents
 * to the module's service.
 */
class BrandableCallActionReceiver : BroadcastReceiver() {
    companion object {
        private var TAG = "BrandableCallActionReceiver"
    }

    override fun onReceive(context: Context, incomingIntent: Intent?) {
        val intentAction = incomingIntent?.action
        // A null intent or one with any other action is dropped before ModuleClassFinder is
        // consulted.
        if (incomingIntent == null || intentAction != context.packageName + ".action.CALL") {
            return
        }

        Log.d(TAG, "onReceive() matched action: $intentAction")
        val servClass = ModuleClassFinder.getInstance().serviceClass.name
        Log.d(TAG, "onReceive() calling startService, package: ${context.packageName}, class: $servClass" )
        // setClass changes only the target; the action, the tel: or sip: data and any existing
        // extras stay as they were.
        incomingIntent.setClass(context, ModuleClassFinder.getInstance().serviceClass)
        incomingIntent.putExtra("EXTRA_INTENT_SOURCE", "$TAG#1 source=$this")
        AndroidUtils.startServiceCompat(context, incomingIntent, TAG)
    }
}
