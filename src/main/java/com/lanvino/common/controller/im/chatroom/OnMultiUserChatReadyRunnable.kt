/*
 * Finishes a room join when the multi-user chat reports ready. The room JID is taken from the
 * event. If the chat's cache key is still an InvalidJid and its cache item waits for sync with an
 * unsaved room, that room gets the JID and uninvited users are invited. The room subject is set,
 * the room is recorded with the account's joined-room sync API, and it is saved to the repository.
 * The cache item then holds only the key, and the member list is requested. Every event ends by
 * marking the JID ready in the cache.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class OnMultiUserChatReadyRunnable constructor(
    private val handler: ChatRoomMultiUserChatHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(
            handler.chatRoomApiImpl.TAG,
            "onMultiUserChatReady: isNewRoom: " + msg.isNewRoom + " ; room: " + msg.roomJid
        )
        val roomJid = Jid.fromString(msg.roomJid)
        val unknownRoomJid: Jid? = handler.chatRoomApiImpl.cache.getChatKeyByChat(chat)
        // Rooms whose cache key is already valid skip the save path and are only marked ready.
        if (unknownRoomJid is InvalidJid) {
            // The cache item tracks the joined room before it has been saved to the database
            val chatRoomCacheItem = handler.chatRoomApiImpl.cache.getChatRoomCacheItem(chat)
            if ((chatRoomCacheItem != null)
                && (chatRoomCacheItem.state == ChatRoomCacheState.JOINED_WAITING_FOR_SYNC)
            ) {
                // Save room to joined-rooms and add new room meta-data to database
                val chatRoom = chatRoomCacheItem.notSavedchatRoom
                if (chatRoom != null) {
                    chatRoom.chatKey = roomJid
                    handler.chatRoomApiImpl.inviteUninvited(chatRoom, chat)
                    chat.changeSubject(chatRoom.topic)

                    // joined room
                    val joinedRoomSyncApi = handler.chatRoomApiImpl.joinedRoomSyncApis[chat.api.account]
                    if (joinedRoomSyncApi != null) {
                        // The first owner's remote address is used, or an empty string when the
                        // room has no owners.
                        val owner: String = chatRoom.owners.firstOrNull()?.remoteAddress ?: ""
                        val joinedRoomData = JoinedRoomData(
                            roomJid,
                            owner,
                            chatRoom.joinTimeInSec,
                            roomName = chatRoom.name
                        )
                        joinedRoomSyncApi.addJoinedRoom(joinedRoomData)
                    }

                    // Add new chat room
                    handler.chatRoomApiImpl.chatRepo
                        .addChatRoom(chatRoom)
                        .blockingGet()

                    // the room is saved now, so the cache keeps only its key
                    chatRoomCacheItem.chatKey = roomJid
                    chatRoomCacheItem.notSavedchatRoom = null
                    // The request comes only after blockingGet has stored the room, because the
                    // list-event handler returns early when the repository has no room for the
                    // chat's key.
                    handler.chatRoomApiImpl.requestMemberList(chat, chatRoom.chatKey)
                }
            }
        }
        // This runs for every ready event, including those where nothing was saved.
        handler.chatRoomApiImpl.cache.setReady(roomJid)
    }
}
