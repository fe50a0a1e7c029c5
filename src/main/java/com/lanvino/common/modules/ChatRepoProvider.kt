/*
 * Returns the chat repository held by the graph's IM data, creating nothing new.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.roomdb.ChatRepo

internal object ChatRepoProvider : () -> ChatRepo {
    override fun invoke() = BriaGraph.imData.chatRepo
}
