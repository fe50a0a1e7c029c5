/*
 * Creates the call log API from the context, settings, BroadWorks module and service management
 * controller, registered with CallLogApiShutdown. All four graph members are fetched before the
 * constructor runs.
 */
package com.lanvino.common.modules

import android.content.Context

import com.lanvino.common.controller.calllog.CallLogApiImpl

internal object CallLogApiProvider : () -> CallLogApiImpl {
    override fun invoke() =
            BriaGraph.registerForShutdown(
                    CallLogApiImpl(BriaGraph.application as Context,
                                                BriaGraph.settings,
                                                BriaGraph.broadWorksModule,
                                                BriaGraph.bwServiceMgtController), CallLogApiShutdown)
}
