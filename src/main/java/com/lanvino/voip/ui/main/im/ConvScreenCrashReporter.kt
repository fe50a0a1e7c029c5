/*
 * Passes each Throwable to CrashInDebug with the ConvScreen tag instead of handling it here.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

internal object ConvScreenCrashReporter : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        CrashInDebug.with(ConvScreen.TAG, e)
    }
}
