/*
 * Builds a ChatModuleImpl from graph settings, accounts, imData's chat repository and the IM
 * executor; no shutdown hook is registered.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.v2.ChatModuleImpl

internal object ChatModuleInitializer : () -> ChatModuleImpl {
    override fun invoke(): ChatModuleImpl {
        return ChatModuleImpl(BriaGraph.settings, BriaGraph.accounts, BriaGraph.imData.chatRepo, BriaGraph.imExecutorService)
    }
}
