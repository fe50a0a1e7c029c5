/*
 * Shutdown hook that calls shutdownNow on the ImExecutor built by ImExecutorInitializer.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ImExecutor

internal object ImExecutorShutdown : (ImExecutor) -> Unit {
    override fun invoke(controller: ImExecutor) {
        controller.shutdownNow()
    }
}
