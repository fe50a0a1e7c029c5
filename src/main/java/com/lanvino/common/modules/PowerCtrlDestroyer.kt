/*
 * Shutdown callback that calls destroy on the given PowerCtrl.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.power.PowerCtrl

object PowerCtrlDestroyer : (PowerCtrl) -> Unit {
    override fun invoke(controller: PowerCtrl) {
        controller.destroy()
    }
}
