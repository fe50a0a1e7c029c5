/*
 * Creates a LicenseController for the application and passes it to registerForShutdown with
 * LicenseControllerDestroyer, so graph shutdown destroys it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.LicenseController

object LicenseControllerFactory : () -> LicenseController {
    override fun invoke(): LicenseController = BriaGraph.registerForShutdown(
        LicenseController(BriaGraph.application),
        LicenseControllerDestroyer
    )
}
