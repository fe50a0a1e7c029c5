/*
 * Reports each RxJava error it receives by passing it to CrashInDebug.with under
 * ConvScreenNew.TAG.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

internal object AdapterErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        CrashInDebug.with(ConvScreenNew.TAG, t)
    }
}
