package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.util.CrashInDebug

/**
 * A null buddy crashes debug builds but is rejected quietly in release builds, so it is never
 * accepted.
 */
fun BuddyAvailability.accept(buddy: Buddy?): Boolean {
    if (buddy == null) {
        CrashInDebug.with("BuddyAvailability", "buddy is null")
        return false
    }

    return when (this) {
        BuddyAvailability.All -> true
        BuddyAvailability.Online -> buddy.isOnline
    }
}
