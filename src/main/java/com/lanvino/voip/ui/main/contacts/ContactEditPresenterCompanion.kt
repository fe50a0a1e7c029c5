/*
 * Checks whether any SIP buddy's key, when formatted as an email address, exactly matches the
 * given extension-with-domain string.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.SipBuddy

object ContactEditPresenterCompanion {
    fun sipBuddyExistsFor(sipBuddies: Iterable<SipBuddy>, extensionWithDomain: String?): Boolean {
        // Null or blank input never counts as a match.
        if (extensionWithDomain === null || extensionWithDomain.isBlank()) return false

        for (sipBuddy in sipBuddies)
            if (sipBuddy.key.formattedAsEmailAddress == extensionWithDomain)
                return true

        return false
    }
}
