/*
 * Builds a ChatApi from the shared BriaGraph dependencies, pairs it with ChatApiShutdown through
 * registerForShutdown, and returns what that call returns.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ChatApi

internal object ChatApiInitializer : () -> ChatApi {
    override fun invoke(): ChatApi =
            BriaGraph.registerForShutdown(ChatApi(
                    BriaGraph.application,
                    BriaGraph.settings,
                    BriaGraph.accounts,
                    BriaGraph.imExecutorService,
                    BriaGraph.imData,
                    BriaGraph.isComposingSource),
                    ChatApiShutdown)
}
