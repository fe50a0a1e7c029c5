/*
 * Shutdown callback that calls destroy on the given ProximityManager.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.ProximityManager

object ProximityManagerDestroyer : (ProximityManager) -> Unit {
    override fun invoke(manager: ProximityManager) {
        manager.destroy()
    }
}
