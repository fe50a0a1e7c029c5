/*
 * RxJava Predicate over account state events that waits for an account to become registered.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.rendator.sdk.pb.VccsAccount.VccsAccountStateChangedEvent
import io.reactivex.functions.Predicate

/**
 * Lets only the registered state (2) through. A failure state (4) either fails the stream or, when
 * [errorOnFlakyNetwork] is false, is passed over to wait for the account's next attempt.
 */
class ConnectedAccountFlakyFilter(private val errorOnFlakyNetwork: Boolean) : Predicate<VccsAccountStateChangedEvent> {
    override fun test(event: VccsAccountStateChangedEvent): Boolean {
        if (event.newState == STATE_FAILURE && errorOnFlakyNetwork) {
            throw IllegalStateException("Collab account ${event.vccsAccountHandle} failed to connect")
        }
        // Any other state, such as registering (1), returns false and is dropped.
        return event.newState == STATE_REGISTERED
    }

    /**
     * The same numbers that EAccountState gives REGISTERED and FAILURE.
     */
    private companion object {
        const val STATE_REGISTERED = 2
        const val STATE_FAILURE = 4
    }
}
