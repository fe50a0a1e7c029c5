/*
 * A PublishSubject relays each notifyClicked call as one item to the current subscribers; a
 * subscriber that arrives later gets no earlier clicks.
 */
package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells when the user opened the quick responses of an incoming call, so the incoming call
 * notification can be posted again quietly.
 */
object QuickRensponseActive {

    private val clicks = PublishSubject.create<Any>()

    fun getObservable(): Observable<Any> = clicks

    fun notifyClicked() {
        clicks.onNext(Unit)
    }
}
