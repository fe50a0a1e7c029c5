/*
 * Builds a BroadWorks service management controller on each call, wiring in the context, settings,
 * accounts, BroadWorks module, provisioning, networking and the publish side of the coordinated
 * event aggregator.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.ESetting
import android.content.Context

import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.settings.ISettingsReader

internal object BwServiceMgtControllerProvider : () -> BWServiceMgtController {
    /**
     * No shutdown hook is registered for this controller, and settings are cast to an
     * ESetting-keyed reader.
     */
    override fun invoke() =
            BWServiceMgtController(BriaGraph.application as Context,
                    BriaGraph.settings as ISettingsReader<ESetting>,
                    BriaGraph.accounts,
                    BriaGraph.broadWorksModule,
                    BriaGraph.provisioning,
                    BriaGraph.networkModule,
                    BriaGraph.coordinatedEventAggregatorPublishSide)
}
