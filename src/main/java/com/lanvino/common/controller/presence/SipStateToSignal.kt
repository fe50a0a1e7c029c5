/*
 * Maps every SIP channel state that passed the filter to a constant 0, so it only triggers a
 * registered-SIP recount.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import io.reactivex.functions.Function

internal object SipStateToSignal : Function<AccountRegistrationStateTracker.SipChannelAccountState, Int> {
    @Throws(Exception::class)
    override fun apply(it: AccountRegistrationStateTracker.SipChannelAccountState) = 0
}
