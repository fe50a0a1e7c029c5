/*
 * Lookup helper held in a Kotlin object. Java callers reach it through
 * ParticipantMatcherTaskKt.INSTANCE, because the function is not @JvmStatic.
 */
package com.lanvino.common.controller.collaboration.utils.matcher

import com.lanvino.common.controller.contacts.buddy.Buddy

/**
 * A null or empty address returns null without scanning. When several buddies match, the first in
 * the collection's iteration order wins.
 */
object ParticipantMatcherTaskKt {

    /** The buddy whose IM address is the participant's XMPP address, compared without case. */
    fun tryFindBuddyByAddress(buddies: Collection<Buddy>, address: String?): Buddy? =
            if (address.isNullOrEmpty()) null
            else buddies.firstOrNull { address.equals(it.imAddress, ignoreCase = true) }
}
