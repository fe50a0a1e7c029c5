/*
 * Supplies the chatRoomApi owned by the graph's chatApi rather than building a new one.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.chatroom.ChatRoomApi

internal object ChatRoomApiInitializer : () -> ChatRoomApi {
    override fun invoke(): ChatRoomApi = BriaGraph.chatApi.chatRoomApi
}
