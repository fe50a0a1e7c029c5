/*
 * Contract for keeping XMPP buddies and their vCards between runs, addressed by
 * XmppChatParticipantKey: read all buddies or those of given accounts, fetch one, store one,
 * delete one or many, and close.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey

/** Where XMPP buddies and their vCards are kept between runs. */
interface XmppBuddyRepository {

    fun getAllBuddies(): List<XmppBuddy>

    /** Buddies of the given accounts only. */
    fun getAllBuddies(accounts: List<String>): List<XmppBuddy>

    fun getBuddy(key: XmppChatParticipantKey): XmppBuddy?

    /** Adds the buddy or replaces the stored one with the same key. */
    fun putBuddy(xmppBuddy: XmppBuddy)

    fun deleteBuddy(buddyKey: XmppChatParticipantKey)

    fun deleteBuddies(buddiesToDelete: List<XmppChatParticipantKey>)

    fun close()
}
