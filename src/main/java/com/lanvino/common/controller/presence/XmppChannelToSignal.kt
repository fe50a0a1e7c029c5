/*
 * Maps every XMPP channel state to a constant 0, so each event only signals that a
 * presence-account recount is due.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import io.reactivex.functions.Function

internal object XmppChannelToSignal: Function<AccountRegistrationStateTracker.XmppChannelAccountState, Int> {
    @Throws(Exception::class)
    override fun apply(it: AccountRegistrationStateTracker.XmppChannelAccountState) = 0
}
