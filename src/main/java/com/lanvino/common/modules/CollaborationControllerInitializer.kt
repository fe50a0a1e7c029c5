/*
 * Builds a CollaborationController from the graph's application, settings, accounts, phone
 * controller, network module and the publish side of the coordinated event aggregator, then
 * registers it with CollaborationControllerShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.collaboration.CollaborationController

internal object CollaborationControllerInitializer : () -> CollaborationController {
    override fun invoke(): CollaborationController = BriaGraph.registerForShutdown(CollaborationController(
            BriaGraph.application,
            BriaGraph.settings, BriaGraph.accounts,
            BriaGraph.phoneCtrl,
            BriaGraph.networkModule,
            BriaGraph.coordinatedEventAggregatorPublishSide),
            CollaborationControllerShutdown)
}
