/*
 * Obtains ImData through ImData.getInstance, passing the application, the settings owner,
 * settings, accounts, IM executor and migration controller, then registers ImDataShutdown for it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ImData

internal object ImDataInitializer : () -> ImData {
    override fun invoke(): ImData {
        return BriaGraph.registerForShutdown(ImData.getInstance(BriaGraph.application,
                BriaGraph.settings.owner,
                BriaGraph.settings,
                BriaGraph.accounts,
                BriaGraph.imExecutorService,
                BriaGraph.migrateCtrl), ImDataShutdown)
    }
}
