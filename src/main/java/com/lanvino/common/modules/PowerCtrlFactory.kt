/*
 * Creates a PowerCtrl from settings and provisioning and registers PowerCtrlDestroyer for its
 * shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.power.PowerCtrl

object PowerCtrlFactory : () -> PowerCtrl {
    override fun invoke(): PowerCtrl = BriaGraph.registerForShutdown(
        PowerCtrl(BriaGraph.settings, BriaGraph.provisioning),
        PowerCtrlDestroyer
    )
}
