/*
 * Returns Provisioning.get for the application instead of calling a constructor.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.provisioning.core.Provisioning

object ProvisioningFactory : () -> Provisioning {
    override fun invoke() = Provisioning.get(BriaGraph.application)
}
