/*
 * A Consumer that ignores every Throwable passed to it and logs nothing.
 */
package com.lanvino.voip.ui.main.im

import io.reactivex.functions.Consumer

internal object ConvPresenterNewSendImagesErrorIgnorer : Consumer<Throwable> {
    override fun accept(e: Throwable) { // NOOP
    }
}
