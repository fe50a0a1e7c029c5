/*
 * Picks the phone controller implementation from a settings flag and registers the chosen one for
 * shutdown with PhoneControllerDestroyer. Both variants take the same application, device features
 * and audio manager arguments.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.genband.GenbandPhoneController
import com.lanvino.common.controller.settings.ESetting

object PhoneControllerFactory : () -> PhoneController {
    override fun invoke(): PhoneController = BriaGraph.registerForShutdown(
        if(BriaGraph.settings.getBool(ESetting.FeatureGenband))
            GenbandPhoneController(
                    BriaGraph.application,
                    BriaGraph.deviceFeatures,
                    BriaGraph.systemServices.audioManager
            )
        else
            PhoneController(
                BriaGraph.application,
                BriaGraph.deviceFeatures,
                BriaGraph.systemServices.audioManager
            ),
        PhoneControllerDestroyer
    )
}
