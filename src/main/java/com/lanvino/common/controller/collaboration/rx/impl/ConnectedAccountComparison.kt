/*
 * RxJava BiPredicate in the form that distinctUntilChanged takes, where true drops the current
 * event as a repeat of the previous one.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.rendator.sdk.pb.VccsAccount.VccsAccountStateChangedEvent
import io.reactivex.functions.BiPredicate

/** Two state events of an account count as the same when they report the same state. */
class ConnectedAccountComparison : BiPredicate<VccsAccountStateChangedEvent, VccsAccountStateChangedEvent> {
    /**
     * Different account handles never match, so events from two accounts are never merged.
     */
    override fun test(previous: VccsAccountStateChangedEvent, current: VccsAccountStateChangedEvent): Boolean =
            previous.vccsAccountHandle == current.vccsAccountHandle && previous.newState == current.newState
}
