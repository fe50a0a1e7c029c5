/*
 * RxJava Predicate over account state events; 0 matches EAccountState.UNREGISTERED, so every other
 * state, failure (4) included, is dropped.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.rendator.sdk.pb.VccsAccount.VccsAccountStateChangedEvent
import io.reactivex.functions.Predicate

/** Lets only the unregistered state (0) through, the end of disabling an account. */
class DisconnectedStateFilter : Predicate<VccsAccountStateChangedEvent> {
    override fun test(event: VccsAccountStateChangedEvent): Boolean = event.newState == 0
}
