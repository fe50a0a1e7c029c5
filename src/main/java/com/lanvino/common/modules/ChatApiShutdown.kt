/*
 * Shutdown hook that ChatApiInitializer pairs with ChatApi; it calls destroy on the instance it is
 * given.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ChatApi

internal object ChatApiShutdown : (ChatApi) -> Unit {
    override fun invoke(controller: ChatApi) {
        controller.destroy()
    }
}
