/*
 * Maps the integer 1 or 2 to a name order; any other value is reported through CrashInDebug.with
 * and falls back to FirstNameThenLastName.
 */
package com.lanvino.common.controller.contacts

import com.lanvino.common.util.CrashInDebug

/**
 * rawValue matches the integers that fromRawIntValue accepts.
 */
enum class ContactNamesArrangement(val rawValue: Int) {
    FirstNameThenLastName(1),
    LastNameThenFirstName(2);

    companion object {
        const val TAG = "ContactNamesArrangement"
        fun fromRawIntValue(intValue: Int): ContactNamesArrangement = when (intValue) {
            1 -> {
                FirstNameThenLastName
            }
            2 -> {
                LastNameThenFirstName
            }
            else -> {
                CrashInDebug.with(TAG, "Unknown value: $intValue")
                FirstNameThenLastName
            }
        }
    }
}
