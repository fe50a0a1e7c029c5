/*
 * Builds a GoodController from the application context alone and pairs it with
 * GoodControllerShutdown through registerForShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.gooddynamics.GoodController

internal object GoodControllerInitializer : () -> GoodController {
    override fun invoke(): GoodController = BriaGraph.registerForShutdown(
            GoodController(BriaGraph.application),
            GoodControllerShutdown)
}
