/*
 * Models one vCard telephone entry as a value and lists the telephone types, each with the string
 * resource that labels it. Java callers see the number and the type set as plain fields, and
 * getName turns a type into its label through the given Context.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import com.lanvino.common.R

/** A telephone entry of a buddy's vCard: the number, its vCard TEL types and the PREF flag. */
data class VCardPhoneNumber(
        @JvmField val number: String,
        @JvmField val phoneTypes: Set<Type>,
        val isPreferred: Boolean
) {
    /** vCard TEL types. The ordinal is used to encode the type of T9 rows, so new values go at the end. */
    enum class Type(private val nameRes: Int) {
        /**
         * Declaration order fixes each ordinal; for example, Cell is 0 and Pcs is 10.
         */
        Cell(R.string.tVCardPhoneTypeCell),
        Home(R.string.tVCardPhoneTypeHome),
        Work(R.string.tVCardPhoneTypeWork),
        Voice(R.string.tVCardPhoneTypeVoice),
        Fax(R.string.tVCardPhoneTypeFax),
        PagerVCard(R.string.tVCardPhoneTypePager),
        Video(R.string.tVCardPhoneTypeVideo),
        Bbs(R.string.tVCardPhoneTypeBbs),
        Modem(R.string.tVCardPhoneTypeModem),
        Isdn(R.string.tVCardPhoneTypeIsdn),
        Pcs(R.string.tVCardPhoneTypePcs);

        /** The type's label as the buddy screen shows it. */
        fun getName(context: Context): String = context.getString(nameRes)
    }
}
