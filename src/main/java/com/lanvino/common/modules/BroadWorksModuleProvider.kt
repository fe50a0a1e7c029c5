/*
 * Builds a BroadworksModule on each call from the settings, the application context, the accounts
 * and the shared controller observable.
 */
package com.lanvino.common.modules

import android.content.Context

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.broadworks.BroadworksModule

internal object BroadWorksModuleProvider : () -> BroadworksModule {
    override fun invoke() =
            BroadworksModule(BriaGraph.settings,
                    BriaGraph.application as Context,
                    BriaGraph.accounts,
                    ControllerObservable.observable)
}
