/*
 * Data class keyed by a normalized Server and a trimmed user name. The factories return null
 * rather than throw on partial input, and they all end in tryCreateFromServerAndUsername. The
 * domain is lower-cased but the user name keeps its case, so "Ann@host" and "ann@host" are
 * different keys.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

/**
 * A SIP chat or presence party: user name on a server.
 */
data class SipChatParticipantKey(val server: Server, val username: String) {

    /**
     * Built from the normalized domain, so it can differ from the text the key was parsed from.
     */
    override fun toString(): String = username + "@" + server.domain

    /** "user@domain", the form presence subscriptions and buddy addresses use. */
    val formattedAsEmailAddress: String get() = toString()

    companion object {
        /** "user@domain" (scheme and extra parts allowed); null when it lacks either part. */
        @JvmStatic
        fun tryCreateFromString(address: String?): SipChatParticipantKey? {
            val cleaned = ImpsUtils.cleanupUri(address ?: return null)
            // cleanupUri leaves user@host, so the first '@' splits the user from the server. For
            // example, "<sip:Ann@Host:5060>" cleans to "Ann@Host:5060", '@' is at 3, and the key
            // is user "Ann" on Server("host").
            val at = cleaned.indexOf('@')
            if (at < 0) return null
            return tryCreateFromServerAndUsername(Server.tryCreateFromString(cleaned.substring(at + 1)), cleaned.substring(0, at))
        }

        @JvmStatic
        fun tryCreateFromServerAndUsername(server: Server?, username: String?): SipChatParticipantKey? {
            // isNullOrBlank also rejects a name of only spaces; trimming then makes " ann" and
            // "ann" equal.
            if (server == null || username.isNullOrBlank()) return null
            return SipChatParticipantKey(server, username.trim())
        }

        /** The account's own user on its domain. */
        @JvmStatic
        fun createFromAccount(account: Account): SipChatParticipantKey? =
                tryCreateFromServerAndUsername(Server.tryCreateFromString(account.getStr(EAccountSetting.Domain)),
                        account.getStr(EAccountSetting.UserName))
    }
}
