/*
 * Holds the mutable per-room state that the cache tracks: the chat object, its room key, an
 * optional unsaved ChatRoom, readiness, membership state and public and collab flags.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.Jid
import com.rendator.sdk.XmppMultiUserChat

data class ChatRoomCacheItem (
      var xmppChat: XmppMultiUserChat,
      var chatKey: Jid,
      var notSavedchatRoom: ChatRoom? = null,
      var ready: Boolean = false,
      var state: ChatRoomCacheState = ChatRoomCacheState.NOT_IN_CHAT_ROOM,
      var isPublic: Boolean? = null,
      var isCollab: Boolean = false
      ){

}
