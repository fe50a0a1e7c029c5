/*
 * Creates the smart watch detector from the application and registers shutdown as its callback for
 * when the graph shuts down.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.SmartWatchDetector

internal object SmartWatchDetectorFactory: BriaFactory<SmartWatchDetector>({
    BriaGraph.registerForShutdown(
            SmartWatchDetector(
                    BriaGraph.application
            )
    ) { it.shutdown() }
})
