/*
 * Handles the event that the local user left a multi-user chat. It finds the chat's key in the
 * cache and loads the stored room with that JID. If the room's account has a serviceForAccount
 * entry, it drops the chat from the cache and saves the room as OFFLINE.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents

internal class LocalUserLeftRunnable(private val handler: ChatRoomMultiUserChatHandler,
                                     private val msg: XmppMultiUserChatEvents.LocalUserLeftEvent,
                                     private val chat: XmppMultiUserChat) : Runnable {

    override fun run() {
        Log.d(handler.chatRoomApiImpl.TAG, "OnLocalUserLeft ${msg.reason}")
        val chatJid = handler.chatRoomApiImpl.cache.getChatKeyByChat(chat)
        if (chatJid != null) {
            val chatRoom = handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(chatJid)
            if (chatRoom != null) {
                // If the room's accountId is not a key of serviceForAccount, both the cache entry
                // and the stored state are left unchanged.
                if (handler.chatRoomApiImpl.serviceForAccount.containsKey(chatRoom.accountId)) {
                    handler.chatRoomApiImpl.cache.remove(chat)
                    chatRoom.state = ChatRoomState.OFFLINE
                    handler.chatRoomApiImpl.chatRepo.updateChatRoom(chatRoom)
                }

            }
        }
    }
}
