/*
 * Pairs an account with a bare JID; as a data class it compares both, so the same JID seen from
 * two accounts gives two distinct keys.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.xmpp.BareJid

/**
 * An XMPP chat party: a bare JID as seen from one account.
 */
data class XmppChatParticipantKey(val accountIdentifier: String, val jid: BareJid) {
    companion object {
        /** Null when the JID is blank. */
        @JvmStatic
        fun fromRawComponents(accountIdentifier: String, bareJid: String?): XmppChatParticipantKey? =
                BareJid.from(bareJid)?.let { XmppChatParticipantKey(accountIdentifier, it) }
    }
}
