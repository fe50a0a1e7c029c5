/*
 * Wraps a room key with its cache state; isJoined is true for exactly the three JOINED states.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.Jid

data class ChatRoomStateEvent(val key: Jid, val state: ChatRoomCacheState) {
    fun isJoined(): Boolean = listOf(
        ChatRoomCacheState.JOINED_SYNCED,
        ChatRoomCacheState.JOINED_WAITING_FOR_SYNC,
        ChatRoomCacheState.JOINED_NOT_SYNCABLE
    ).contains(state)
}
