/*
 * An error handler that swallows any Throwable without logging or rethrowing it.
 */
package com.lanvino.voip.ui.main.im

import io.reactivex.functions.Consumer

internal object ConvPresenterNewInviteErrorIgnorer : Consumer<Throwable> {
    override fun accept(e: Throwable) { // NOOP
    }
}
