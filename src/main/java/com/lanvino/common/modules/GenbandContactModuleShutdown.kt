/*
 * Registered only in the branch where the module is built; it calls destroy on that module.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.genband.GenbandContactModule

internal object GenbandContactModuleShutdown : (GenbandContactModule) -> Unit {
    override fun invoke(controller: GenbandContactModule) {
        controller.destroy()
    }
}
