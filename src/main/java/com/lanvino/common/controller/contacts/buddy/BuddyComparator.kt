/*
 * Any sort setting other than LastName sorts by first name first. The display name only decides
 * between buddies whose first and last names are both equal.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.ContactsSortBy

/**
 * Orders buddies as the contact settings ask: by first name then last name, or the reverse,
 * ignoring case; buddies with equal names are ordered by display name.
 */
class BuddyComparator(private val sortBy: ContactsSortBy) : Comparator<Buddy> {

    override fun compare(b1: Buddy, b2: Buddy): Int {
        val byName = if (sortBy == ContactsSortBy.LastName) {
            compareNames(b1.lastName, b2.lastName).takeIf { it != 0 } ?: compareNames(b1.firstName, b2.firstName)
        } else {
            compareNames(b1.firstName, b2.firstName).takeIf { it != 0 } ?: compareNames(b1.lastName, b2.lastName)
        }
        return if (byName != 0) byName else compareNames(b1.displayName, b2.displayName)
    }

    /**
     * Null becomes an empty string, so a buddy with no name sorts before any named one. Case is
     * ignored, so "anna" comes before "Bob".
     */
    private fun compareNames(n1: String?, n2: String?): Int = (n1 ?: "").compareTo(n2 ?: "", ignoreCase = true)
}
