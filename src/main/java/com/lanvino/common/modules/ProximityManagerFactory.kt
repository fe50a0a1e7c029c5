/*
 * Builds a ProximityManager from the phone controller's calls API, the call-UI-active observable
 * and the system sensor manager, alongside application and settings, then registers
 * ProximityManagerDestroyer for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.CallUiActive
import com.lanvino.common.uiframework.helpers.ProximityManager

object ProximityManagerFactory : () -> ProximityManager {
    override fun invoke(): ProximityManager = BriaGraph.registerForShutdown(
        ProximityManager(
            BriaGraph.application,
            BriaGraph.phoneCtrl.callsApi,
            BriaGraph.settings,
            CallUiActive.getObservable(),
            BriaGraph.systemServices.sensorManager
        ),
        ProximityManagerDestroyer
    )
}
