/*
 * Publishers push states through notifyNewValue and consumers read them through getObservable,
 * both sharing one process-wide subject, so every subscriber sees the same stream.
 */
package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlin.jvm.JvmStatic

/**
 * Relays the phone state that PhoneController reports: subscribers get the latest state and every
 * change after it. The phone is idle until told otherwise.
 */
object PhoneStateRxObservable {
    private val mBehaviorSubject: BehaviorSubject<IPhoneCtrlEvents.EPhoneState> =
        BehaviorSubject.createDefault(IPhoneCtrlEvents.EPhoneState.eIdle)

    @JvmStatic
    fun notifyNewValue(phoneState: IPhoneCtrlEvents.EPhoneState) {
        mBehaviorSubject.onNext(phoneState)
    }

    @JvmStatic
    fun getObservable(): Observable<IPhoneCtrlEvents.EPhoneState> = mBehaviorSubject
}
