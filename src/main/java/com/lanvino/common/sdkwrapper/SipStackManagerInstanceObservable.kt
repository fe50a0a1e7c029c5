/*
 * Shares the current SipStackManager through a BehaviorSubject. notifyNewValue pushes each new
 * instance. A subscriber gets the latest one at once or, before the first push, waits for it. The
 * subject never completes, and @JvmStatic lets Java call both functions as statics.
 */
package com.lanvino.common.sdkwrapper

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlin.jvm.JvmStatic

/**
 * Hands the SipStackManager, once it is built, to everyone waiting for it: subscribers get the
 * latest instance and any later one.
 */
object SipStackManagerInstanceObservable {
    private val mBehaviorSubject: BehaviorSubject<SipStackManager> = BehaviorSubject.create()

    @JvmStatic
    fun notifyNewValue(sipStackManager: SipStackManager) {
        mBehaviorSubject.onNext(sipStackManager)
    }

    @JvmStatic
    fun getObservable(): Observable<SipStackManager> = mBehaviorSubject
}
