/*
 * A function object that calls shutdown on the PresenceStatuses it is given, for use as a shutdown
 * callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.PresenceStatuses

/**
 * Run at graph shutdown for the statuses PresenceStatusesFactory registered; detaches them from
 * the accounts.
 */
object PresenceStatusesDestroyer : (PresenceStatuses) -> Unit {
    override fun invoke(statuses: PresenceStatuses) {
        statuses.shutdown()
    }
}
