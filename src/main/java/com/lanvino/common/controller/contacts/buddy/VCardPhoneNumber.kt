package com.lanvino.common.controller.contacts.buddy

/** A telephone entry of a buddy's vCard: the number, its vCard TEL types and the PREF flag. */
data class VCardPhoneNumber(
        @JvmField val number: String,
        @JvmField val phoneTypes: Set<Type>,
        val isPreferred: Boolean
) {
    /** vCard TEL types. The ordinal is used to encode the type of T9 rows, so new values go at the end. */
    enum class Type {
        Cell,
        Home,
        Work,
        Voice,
        Fax,
        PagerVCard,
        Video,
        Bbs,
        Modem,
        Isdn,
        Pcs
    }
}
