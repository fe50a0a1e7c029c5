/*
 * Cleanup hook that calls destroy on the chat API.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ChatApi

internal object ChatApiDestroyer : (ChatApi) -> Unit {
    override fun invoke(it: ChatApi) { it.destroy() }
}
