/*
 * A single helper that uses typeface weight to mark which name field drives the sort.
 */
package com.lanvino.voip.ui.main.contacts

import android.graphics.Typeface
import android.widget.TextView
import com.lanvino.common.controller.contacts.ContactsSortBy

object ContactUiHelper {

    /** Shows the name the list is sorted by in bold and the other name in normal weight. */
    fun signifySortOrderWithTypeface(firstName: TextView, lastName: TextView, sortBy: ContactsSortBy) {
        val sortName = if (sortBy == ContactsSortBy.FirstName) firstName else lastName
        // Any sort other than FirstName bolds the last name; with FirstName, firstName goes bold
        // and lastName normal.
        val otherName = if (sortName === firstName) lastName else firstName
        sortName.typeface = Typeface.create(sortName.typeface, Typeface.BOLD)
        otherName.typeface = Typeface.create(otherName.typeface, Typeface.NORMAL)
    }
}
