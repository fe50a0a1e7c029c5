/*
 * Immutable event pairing a room key with an error type and message.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.Jid

data class ChatRoomErrorEvent(val chatKey: Jid, val type: ChatRoomErrorType, val message: String)
