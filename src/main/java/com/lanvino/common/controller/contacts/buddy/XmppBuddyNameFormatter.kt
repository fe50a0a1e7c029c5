/*
 * Turns an XMPP buddy or its vCard into a single display string that is never null.
 */
package com.lanvino.common.controller.contacts.buddy

/** Names of XMPP buddies as the buddy screens show them. */
class XmppBuddyNameFormatter {

    /** The buddy's display name, which falls back to its vCard and then its address. */
    fun formatName(buddy: XmppBuddy): String = buddy.displayName ?: ""

    /**
     * Given, middle and family name joined by spaces, skipping empty parts, e.g. "Ann M. Lee";
     * the vCard's formatted name when it has none of them.
     */
    fun formatNameFromVCard(vCard: VCard): String {
        // For example, given " Ann ", a null middle name and "Lee", the result is "Ann Lee". Blank
        // parts are dropped before trimming, so no double spaces appear.
        val name = listOf(vCard.givenName, vCard.middleName, vCard.familyName)
                .filter { !it.isNullOrBlank() }
                .joinToString(" ") { it!!.trim() }
        // When all three parts are blank and the formatted name is null, the result is an empty
        // string.
        return if (name.isEmpty()) vCard.formattedName?.trim() ?: "" else name
    }
}
