/*
 * Creates PresenceStatuses from settings and accounts and registers it with
 * PresenceStatusesDestroyer for graph shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.PresenceStatuses

object PresenceStatusesFactory : () -> PresenceStatuses {
    override fun invoke(): PresenceStatuses = BriaGraph.registerForShutdown(
        PresenceStatuses(BriaGraph.settings, BriaGraph.accounts),
        PresenceStatusesDestroyer
    )
}
