/*
 * Holds one chat participant: its Jid or phone number, the account it belongs to, names, avatar,
 * presence stream, room affiliation and state. build copies these fields from an XmppBuddy.
 * Equality is keyed on jid, accountId and id. buddyKey derives a lookup string from accountId and
 * the Jid's user@domain.
 */
package com.lanvino.common.controller.im.v2

import android.graphics.Bitmap

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.presence.BuddyPresence

import io.reactivex.Observable

class ChatParticipant {

    var jid: Jid = InvalidJid()
    var accountId: String = ""
    var firstName: String? = ""
    var lastName: String? = ""
    var name: String? = ""

    constructor(jid: Jid, accId : String) {
        this.jid = jid
        this.accountId = accId
    }
    /**
     * Property initializers, including those declared further down, run before this body, so
     * number is not reset to null afterwards; on this path jid stays InvalidJid.
     */
    constructor(number: String, accId : String) {
        this.number = number
        this.accountId = accId
    }

    var cachedBuddy: Buddy? = null
    var cachedContact: Contact? = null

    var presenceObservable: Observable<BuddyPresence>? = null
    var state: ChatParticipantState = ChatParticipantState.UNKNOWN
    var id: String? = null
    var affiliation: ChatAffilitation? = null
    var avatar: Bitmap? = null
    var number: String? = null

    companion object {
        fun build(xmppBuddy : XmppBuddy) : ChatParticipant {
            // The buddy's raw jid string goes through Jid.fromString, so a malformed value yields
            // an InvalidJid rather than an exception.
            val participant = ChatParticipant(Jid.fromString(xmppBuddy.key.jid.rawValue), xmppBuddy.key.accountIdentifier)
            participant.firstName = xmppBuddy.firstName
            participant.lastName = xmppBuddy.lastName
            participant.name = xmppBuddy.displayName
            participant.avatar = xmppBuddy.avatarIcon
            participant.presenceObservable = xmppBuddy.presenceObserver
            return participant
        }
    }

    override fun equals(other: Any?): Boolean {
        // Two participants with the same jid and account but different id values are not equal.
        return when(other){
            is ChatParticipant-> other.jid == jid && other.accountId == accountId && other.id == id
            else -> false
        }
    }

    /**
     * Built only when accountId splits on | into exactly three parts, and empty otherwise; for
     * example accountId a|b|c with Jid u@d/r gives A|b@c|u@d, with the resource dropped.
     */
    val buddyKey: String get() {
        var buddyKey = ""
        val splitAcc = accountId.split("|")
        if(splitAcc.count() == 3) {
            buddyKey = splitAcc[0].toUpperCase() + "|" + splitAcc[1] + "@" + splitAcc[2] + "|" + jid.userAtDomain
        }

        return buddyKey
    }
}
