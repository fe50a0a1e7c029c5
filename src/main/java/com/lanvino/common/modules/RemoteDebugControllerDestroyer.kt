/*
 * Shutdown callback that tears down a RemoteDebugController by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.remotedebug.RemoteDebugController

object RemoteDebugControllerDestroyer : (RemoteDebugController) -> Unit {
    override fun invoke(controller: RemoteDebugController) {
        controller.destroy()
    }
}
