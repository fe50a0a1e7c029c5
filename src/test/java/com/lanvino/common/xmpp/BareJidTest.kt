/*
 * Checks BareJid.from, which strips the resource from a JID and gives null for null or blank
 * input.
 */
package com.lanvino.common.xmpp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The roster keys its buddies by bare JID: the resource is dropped, and blank addresses give none. */
class BareJidTest {
    @Test
    fun resourcesOfOneBuddyGiveOneKey() {
        val phone = BareJid.from("alice@example.org/phone")
        val desk = BareJid.from("alice@example.org/desk")
        assertEquals("alice@example.org", phone.toString())
        // Equality and hashing ignore the resource, so the set holds both as one key.
        assertEquals(phone, desk)
        assertEquals(1, hashSetOf(phone, desk).size)
    }

    @Test
    fun blankAddressGivesNoJid() {
        assertNull(BareJid.from(null))
        assertNull(BareJid.from("  "))
    }
}
