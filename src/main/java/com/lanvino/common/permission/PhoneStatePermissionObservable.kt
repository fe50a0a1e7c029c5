/*
 * Keeps the latest value in a BehaviorSubject, so subscribers get nothing before the first
 * setNewValue call. @JvmStatic lets Java call both methods statically.
 */
package com.lanvino.common.permission

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds whether READ_PHONE_STATE is granted; the SDK start waits on it. A new subscriber gets
 * the last value at once.
 */
object PhoneStatePermissionObservable {

    private val granted = BehaviorSubject.create<Boolean>()

    @JvmStatic
    fun setNewValue(value: Boolean) {
        granted.onNext(value)
    }

    @JvmStatic
    fun getObservable(): Observable<Boolean> = granted
}
