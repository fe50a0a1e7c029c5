/*
 * Lets through SIP channel states whose new state is Registered or Unregistering; after these
 * transitions the manager recounts registered SIP accounts. Other states do not trigger a recount.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import io.reactivex.functions.Predicate

internal object SipRegisteredPredicate : Predicate<AccountRegistrationStateTracker.SipChannelAccountState> {
    override fun test(t: AccountRegistrationStateTracker.SipChannelAccountState): Boolean {
        // Destructures the tracker state; only its second component, the new SIP state, is tested.
        val (_, newSipState) = t
        return newSipState == ESipRegistrationState.Registered
                || newSipState == ESipRegistrationState.Unregistering
    }
}
