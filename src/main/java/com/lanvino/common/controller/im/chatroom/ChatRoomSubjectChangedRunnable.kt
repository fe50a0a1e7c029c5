/*
 * Updates the stored topic of a room when its subject changes, only when the chat has a cache key
 * and the room exists in the repository; rooms that exist only as unsaved cache copies are not
 * touched.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class ChatRoomSubjectChangedRunnable(
    private val handler: ChatRoomMultiUserChatHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(handler.chatRoomApiImpl.TAG, "onMultiUserChatSubjectChanged type: ${msg.subject}")
        val chatKey = handler.chatRoomApiImpl.cache.getChatKeyByChat(chat)
        chatKey?.let {
            val room = handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(
                it
            )
            room?.let {
                // A subject of a single space is stored as an empty topic.
                room.topic = if (msg.subject == " ") "" else msg.subject
                handler.chatRoomApiImpl.chatRepo.updateChatRoom(room)
            }
        }
    }

}
