/*
 * Cleanup hook that calls shutdown on the Buddies instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.Buddies

internal object BuddiesShutdown : (Buddies) -> Unit {
    override fun invoke(it: Buddies) { it.shutdown() }
}
