/*
 * RxJava error consumer that logs a failed contact photo load at debug level under
 * ContactEditPresenter's tag.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

internal object ContactPhotoLoadFailureLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.d(ContactEditPresenter.TAG, "Load photo failed", e)
    }
}
