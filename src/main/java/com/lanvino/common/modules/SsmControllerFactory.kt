/*
 * Builds the SSM controller from the application, settings, accounts and network module, then
 * registers destroy as its shutdown callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ssm.SsmController

internal object SsmControllerFactory: BriaFactory<SsmController>({
    BriaGraph.registerForShutdown(
            SsmController(
                    BriaGraph.application,
                    BriaGraph.settings,
                    BriaGraph.accounts,
                    BriaGraph.networkModule
            )
    ) { it.destroy() }
})
