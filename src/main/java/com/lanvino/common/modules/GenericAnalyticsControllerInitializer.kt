/*
 * Builds a GenericAnalyticsController from the graph's application, settings, accounts,
 * provisioning, phone controller and its observable, network module and IM data, then registers it
 * with GenericAnalyticsControllerShutdown and returns the registered instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController

internal object GenericAnalyticsControllerInitializer : () -> GenericAnalyticsController {
    override fun invoke(): GenericAnalyticsController {
        return BriaGraph.registerForShutdown(GenericAnalyticsController(
                BriaGraph.application,
                BriaGraph.settings, BriaGraph.accounts,
                BriaGraph.provisioning,
                BriaGraph.phoneCtrl,
                BriaGraph.phoneCtrlObservable,
                BriaGraph.networkModule,
                BriaGraph.imData), GenericAnalyticsControllerShutdown)
    }
}
