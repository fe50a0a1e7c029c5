/*
 * A process-wide holder of the last call quality. PhoneController pushes each rating, and a
 * subscriber gets the latest value on subscribing, then every later one.
 */
package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlin.jvm.JvmStatic

/**
 * Relays the quality of the current call, as rated in the SDK's call statistics.
 */
object CallQualityObservable {
    private val mBehaviorSubject: BehaviorSubject<CallQuality> = BehaviorSubject.createDefault(CallQuality.Unknown)

    @JvmStatic
    fun notifyNewValue(callQuality: CallQuality) {
        mBehaviorSubject.onNext(callQuality)
    }

    @JvmStatic
    fun getCurrentValue(): CallQuality = mBehaviorSubject.value!!

    @JvmStatic
    fun getObservable(): Observable<CallQuality> = mBehaviorSubject
}
