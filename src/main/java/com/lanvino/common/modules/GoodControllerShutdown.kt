/*
 * Shutdown hook registered for GoodController; it calls destroy on the controller it receives.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.gooddynamics.GoodController

internal object GoodControllerShutdown : (GoodController) -> Unit {
    override fun invoke(controller: GoodController) {
        controller.destroy()
    }
}
