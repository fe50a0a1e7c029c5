/*
 * RxJava map function that reduces a state event to its vccsAccountHandle as an Int.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.rendator.sdk.pb.VccsAccount.VccsAccountStateChangedEvent
import io.reactivex.functions.Function

/** The account a state event is about. */
class ConnectedAccountIdMapper : Function<VccsAccountStateChangedEvent, Int> {
    override fun apply(event: VccsAccountStateChangedEvent): Int = event.vccsAccountHandle
}
