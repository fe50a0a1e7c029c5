/*
 * A Consumer that drops each Throwable it receives and does not log or rethrow it.
 */
package com.lanvino.voip.ui.main.im

import io.reactivex.functions.Consumer

internal object ConvPresenterSendFilesErrorIgnorer : Consumer<Throwable> {
    override fun accept(e: Throwable) { // NOOP
    }
}
