/*
 * Shutdown callback for OwnPresenceManager that calls the manager's shutdown method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.OwnPresenceManager

object OwnPresenceManagerShutdown : (OwnPresenceManager) -> Unit {
    override fun invoke(manager: OwnPresenceManager) {
        manager.shutdown()
    }
}
