/*
 * Broadcasts arbitrary values through one shared BehaviorSubject, so each new subscriber to
 * observable first receives the latest value pushed, if any.
 */
package com.lanvino.common.controller

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlin.jvm.JvmStatic

object ControllerObservable {
    private val mBehaviorSubject: BehaviorSubject<Any> = BehaviorSubject.create()

    @JvmStatic
    fun notifyNewValue(any: Any) {
        mBehaviorSubject.onNext(any)
    }

    val observable: Observable<Any>
        @JvmStatic
        get() = mBehaviorSubject
}
