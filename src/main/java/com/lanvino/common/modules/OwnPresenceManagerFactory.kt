/*
 * Builds an OwnPresenceManager from settings, accounts, the own-presence repository, presence
 * statuses and the registration state tracker. It is registered with OwnPresenceManagerShutdown,
 * which calls shutdown rather than destroy.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.OwnPresenceManager

object OwnPresenceManagerFactory : () -> OwnPresenceManager {
    override fun invoke(): OwnPresenceManager = BriaGraph.registerForShutdown(
        OwnPresenceManager(
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.ownPresenceRepository,
            BriaGraph.presenceStatuses,
            BriaGraph.accountRegistrationStateTracker
        ),
        OwnPresenceManagerShutdown
    )
}
