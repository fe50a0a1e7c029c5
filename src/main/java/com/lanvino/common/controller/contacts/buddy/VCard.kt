/*
 * Holds a buddy's vCard fields as immutable values and gives them value equality, comparing the
 * avatar bytes by content rather than by array reference. A shared instance with every field null
 * and both lists empty serves as the empty vCard, and two helpers reorder the phone and email
 * lists so preferred entries come first.
 */
package com.lanvino.common.controller.contacts.buddy

/**
 * The parts of an XMPP buddy's vCard the app shows and stores. The raw avatar bytes are kept so
 * the avatar can be rebuilt when the buddy is loaded from the local database.
 */
class VCard(
        val givenName: String?,
        val middleName: String?,
        val familyName: String?,
        val formattedName: String?,
        val organization: String?,
        val phoneList: List<VCardPhoneNumber>,
        val softphone: String?,
        val emails: List<VCardEmail>,
        val url: String?,
        val collab: String?,
        val rawAvatar: ByteArray?
) {
    /** Two vCards are equal when all their fields are, the avatar compared by content. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VCard) return false
        // Lists compare element by element using the entry classes' own equality, so order
        // matters: the same numbers in a different order make the vCards unequal.
        return givenName == other.givenName
                && middleName == other.middleName
                && familyName == other.familyName
                && formattedName == other.formattedName
                && organization == other.organization
                && phoneList == other.phoneList
                && softphone == other.softphone
                && emails == other.emails
                && url == other.url
                && collab == other.collab
                && java.util.Arrays.equals(rawAvatar, other.rawAvatar)
    }

    override fun hashCode(): Int {
        // Hashes only the given, family and formatted names and both lists. equals also compares
        // all of these, so equal vCards still hash alike; a changed avatar, URL or organization
        // leaves the hash unchanged.
        var result = givenName?.hashCode() ?: 0
        result = 31 * result + (familyName?.hashCode() ?: 0)
        result = 31 * result + (formattedName?.hashCode() ?: 0)
        result = 31 * result + phoneList.hashCode()
        result = 31 * result + emails.hashCode()
        return result
    }

    companion object {
        @JvmStatic
        val empty = VCard(null, null, null, null, null, emptyList(), null, emptyList(), null, null, null)

        /** Preferred numbers first; otherwise the order is kept. */
        @JvmStatic
        fun sortPhones(phones: List<VCardPhoneNumber>): List<VCardPhoneNumber> =
                phones.sortedBy { !it.isPreferred }

        /** Preferred addresses first; otherwise the order is kept. */
        @JvmStatic
        fun sortEmails(emails: List<VCardEmail>): List<VCardEmail> =
                emails.sortedBy { !it.isPreferred }
    }
}
