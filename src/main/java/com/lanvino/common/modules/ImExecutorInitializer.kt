/*
 * Wraps a new single-thread scheduled executor in ImExecutor and registers ImExecutorShutdown for
 * it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ImExecutor
import java.util.concurrent.Executors

internal object ImExecutorInitializer : () -> ImExecutor {
    override fun invoke(): ImExecutor {
        return BriaGraph.registerForShutdown(ImExecutor(Executors.newSingleThreadScheduledExecutor()), ImExecutorShutdown)
    }
}
