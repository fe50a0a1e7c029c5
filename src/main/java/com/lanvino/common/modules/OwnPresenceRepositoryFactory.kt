/*
 * Creates an OwnPresenceRepository backed by the graph's settings on every invocation.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.OwnPresenceRepository

object OwnPresenceRepositoryFactory : () -> OwnPresenceRepository {
    override fun invoke(): OwnPresenceRepository = OwnPresenceRepository(BriaGraph.settings)
}
