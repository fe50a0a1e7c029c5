/*
 * Combines the accounts with the SIP and XMPP buddy sources into one Buddies instance, registered
 * with BuddiesShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.Buddies

internal object BuddiesProvider : () -> Buddies {
    override fun invoke() =
            BriaGraph.registerForShutdown(
                    Buddies(BriaGraph.accounts, BriaGraph.sipBuddies, BriaGraph.xmppBuddies), BuddiesShutdown)
}
