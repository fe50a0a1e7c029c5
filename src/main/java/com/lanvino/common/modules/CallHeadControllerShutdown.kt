/*
 * Stateless singleton implementing a function type, so it can be passed wherever a
 * (CallHeadController) -> Unit hook is taken.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.callhead.CallHeadController

/**
 * Shutdown hook paired with CallHeadsProvider; calls shutdown on the controller.
 */
internal object CallHeadControllerShutdown : (CallHeadController) -> Unit {
    override fun invoke(controller: CallHeadController) {
        controller.shutdown()
    }
}
