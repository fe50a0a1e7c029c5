/*
 * Shutdown hook that CollaborationControllerInitializer registers with the controller; it calls
 * destroy on the instance it is given.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.collaboration.CollaborationController

internal object CollaborationControllerShutdown : (CollaborationController) -> Unit {
    override fun invoke(controller: CollaborationController) {
        controller.destroy()
    }
}
