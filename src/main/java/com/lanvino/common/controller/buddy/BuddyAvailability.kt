package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.util.CrashInDebug

/** Which buddies a list shows: all of them or only those online. */
enum class BuddyAvailability {
    All,
    Online
}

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
