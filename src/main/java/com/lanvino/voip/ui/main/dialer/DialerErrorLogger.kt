/*
 * Rx error consumer that hands each Throwable to CrashInDebug under DialerScreen's tag.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

internal object DialerErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        CrashInDebug.with(DialerScreen.TAG, error)
    }
}
