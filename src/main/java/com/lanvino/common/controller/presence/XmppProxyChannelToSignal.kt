/*
 * Maps every XMPP proxy channel state to a constant 0, so each event only signals that a
 * presence-account recount is due.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import io.reactivex.functions.Function

internal object XmppProxyChannelToSignal : Function<AccountRegistrationStateTracker.XmppProxyChannelAccountState, Int> {
    @Throws(Exception::class)
    override fun apply(it: AccountRegistrationStateTracker.XmppProxyChannelAccountState) = 0
}
