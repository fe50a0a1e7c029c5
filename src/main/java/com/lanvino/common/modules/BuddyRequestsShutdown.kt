/*
 * Cleanup hook that calls shutdown on the buddy requests.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.BuddyRequests

internal object BuddyRequestsShutdown : (BuddyRequests) -> Unit {
    override fun invoke(it: BuddyRequests) { it.shutdown() }
}
