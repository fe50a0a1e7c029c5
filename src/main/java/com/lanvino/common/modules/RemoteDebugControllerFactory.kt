/*
 * Creates a RemoteDebugController that depends on application, settings, accounts and the phone
 * controller, and registers RemoteDebugControllerDestroyer so it is destroyed at graph shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.remotedebug.RemoteDebugController

object RemoteDebugControllerFactory : () -> RemoteDebugController {
    override fun invoke(): RemoteDebugController = BriaGraph.registerForShutdown(
        RemoteDebugController(
            BriaGraph.application,
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.phoneCtrl
        ),
        RemoteDebugControllerDestroyer
    )
}
