/*
 * Maps the integer 1 or 2 to the contacts sort field, first or last name; other values are
 * reported through CrashInDebug.with and fall back to FirstName.
 */
package com.lanvino.common.controller.contacts

import com.lanvino.common.util.CrashInDebug

enum class ContactsSortBy(val rawValue: Int) {
    FirstName(1),
    LastName(2);

    companion object {
        const val TAG = "ContactsSortBy"
        fun fromRawIntValue(intValue: Int): ContactsSortBy = when (intValue) {
            1 -> {
                FirstName
            }
            2 -> {
                LastName
            }
            else -> {
                CrashInDebug.with(TAG, "Unknown value: $intValue")
                FirstName
            }
        }
    }
}
