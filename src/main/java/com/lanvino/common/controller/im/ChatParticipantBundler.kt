/*
 * Carries a participant key through a Bundle: toBundle writes the account identifier and the raw
 * JID under two private keys, and fromBundle reads them back and rebuilds the key.
 */
package com.lanvino.common.controller.im

import android.os.Bundle

private const val KEY_ACCOUNT = "ACCOUNT_IDENTIFIER"
private const val KEY_JID = "BARE_JID"

/**
 * Carries an XmppChatParticipantKey between screens in a Bundle.
 */
fun XmppChatParticipantKey.toBundle(): Bundle = Bundle().apply {
    putString(KEY_ACCOUNT, accountIdentifier)
    putString(KEY_JID, jid.rawValue)
}

object ChatParticipantBundler {
    /** Null for a missing bundle or one that holds no key. */
    fun fromBundle(bundle: Bundle?): XmppChatParticipantKey? {
        // The account entry alone decides whether a key is read. The JID is passed on even when it
        // is null, leaving that case to fromRawComponents.
        val account = bundle?.getString(KEY_ACCOUNT) ?: return null
        return XmppChatParticipantKey.fromRawComponents(account, bundle.getString(KEY_JID))
    }
}
