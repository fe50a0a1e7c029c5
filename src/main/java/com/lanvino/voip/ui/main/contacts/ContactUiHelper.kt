package com.lanvino.voip.ui.main.contacts

import android.graphics.Typeface
import android.widget.TextView

import com.lanvino.common.controller.contacts.ContactsSortBy

/** Shared look of contact names in lists. */
object ContactUiHelper {

    /**
     * Shows which name the list is sorted by: that name bold, the other in normal weight (both are
     * set, as list rows are recycled).
     */
    @JvmStatic
    fun signifySortOrderWithTypeface(firstName: TextView, lastName: TextView, sortBy: ContactsSortBy) {
        val sortKey = if (sortBy == ContactsSortBy.FirstName) firstName else lastName
        val other = if (sortKey === firstName) lastName else firstName
        sortKey.setTypeface(Typeface.create(sortKey.typeface, Typeface.BOLD))
        other.setTypeface(Typeface.create(other.typeface, Typeface.NORMAL))
    }
}
