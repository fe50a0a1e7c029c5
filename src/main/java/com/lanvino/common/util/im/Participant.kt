/*
 * Identifies one conversation party by its buddy key and derives everything else from that key:
 * the type from the key's prefix, the account and remote address through BuddyKeyUtils, and a
 * starting display name from the address. Equality and hashing use the key alone, so two
 * participants with the same key but a different name or isOffline count as one. A ParticipantsSet
 * keeps whichever of them was added first.
 */
package com.lanvino.common.util.im

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator

/**
 * One party of a conversation, named by its buddy key "TYPE|account|address" (see
 * [BuddyKeyUtils]).
 */
class Participant(val key: String) {

    enum class EParticipantType(val prefix: String) {
        SIP(BuddyKeyUtils.SIP_PREFIX),
        XMPP(BuddyKeyUtils.XMPP_PREFIX),
        SMSAPI(BuddyKeyUtils.SMSAPI_PREFIX)
    }

    constructor(remoteAddress: String, type: EParticipantType, account: String) :
            this(BuddyKeyUtils.getNewBuddyKey(type, account, remoteAddress))

    /**
     * The text before the first separator is matched against each type's prefix. A key without the
     * separator, or with an unknown prefix, gives a null type.
     */
    val type: EParticipantType? = key.substringBefore(BuddyKeyUtils.SMALL_SEPARATOR, "").let { prefix ->
        EParticipantType.values().firstOrNull { it.prefix == prefix }
    }

    /** The account (user@domain) the conversation runs on. */
    val account: String = BuddyKeyUtils.getAccountFromNewBuddyKey(key)

    /**
     * Empty, not null, when BuddyKeyUtils finds no address in the key.
     */
    val remoteAddress: String = BuddyKeyUtils.getImAdressFromNewBuddyKey(key) ?: ""

    /** The name shown for the participant: the user part of its address until a name is known. */
    var name: String = SipAddressUtils.removeDomain(remoteAddress)

    /** The participant has left or is unreachable. */
    var isOffline: Boolean = false

    /**
     * The number to store in a contact: the user part of a SIP or SMS address when it is a number,
     * else the whole address.
     */
    val numberForContact: String
        get() {
            val user = SipAddressUtils.removeDomain(remoteAddress)
            // Only XMPP always keeps the whole address. A null type, like SIP and SMSAPI, gives
            // the user part whenever Validator.isNumeric accepts it.
            return if (type != EParticipantType.XMPP && Validator.isNumeric(user)) user else remoteAddress
        }

    /** The buddy the participant's key names, or null when the buddy lists hold none. */
    val buddy: Buddy?
        get() = BriaGraph.buddies.getBuddyByNewKey(key)

    override fun equals(other: Any?): Boolean = other is Participant && other.key == key

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = key
}
