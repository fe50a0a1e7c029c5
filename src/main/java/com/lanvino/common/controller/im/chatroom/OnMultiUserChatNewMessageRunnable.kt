/*
 * Turns an incoming multi-user chat message event into a stored Message for the room that the
 * cache maps to the chat. It derives a millisecond timestamp and a sender address, then skips ids
 * already recorded in alreadySavedMessages. It uses the account's joined-room sync API to decide
 * whether the message is already read. Messages from the local user are always stored as read with
 * status 2. Other messages get status and read state from that read check.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class OnMultiUserChatNewMessageRunnable constructor(
    private val handler: ChatRoomMultiUserChatHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(handler.chatRoomApiImpl.TAG, "onMultiUserChatNewMessage")
        // The timestamp is seconds plus a millisecond part, so 1700 s and 250 ms give 1700250.
        val msgTime = msg.timestamp * 1000L + msg.millisecond
        val room: Jid? = handler.chatRoomApiImpl.cache.getChatKeyByChat(chat)
        if (null != room) {
            val mucAccountSettings = chat.api.account.settings
            val username = mucAccountSettings.username
            val domain = mucAccountSettings.domain
            var from: String = msg.nickname
            // A bare nickname gets the account domain appended; a nickname that already contains @
            // is kept as it is.
            if (!from.contains("@")) {
                from = "$from@$domain"
            }
            Log.d(handler.chatRoomApiImpl.TAG, "onMultiUserChatNewMessage: $room")
            // The id is removed when it is matched, so only the first delivery with that id is
            // skipped and a later one would be stored.
            if (handler.chatRoomApiImpl.alreadySavedMessages.contains(msg.messageId)) {
                handler.chatRoomApiImpl.alreadySavedMessages.remove(msg.messageId)
                return
            }
            val isCollab = handler.chatRoomApiImpl.cache.isCollab(room)

            val roomEntity: ChatRoom? = handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(room)

            if (roomEntity != null) {
                var isRead = false
                // The sync API is looked up by the chat's account; when none is registered, isRead
                // stays false and the message is stored unread.
                val joinedRoomSyncApi = handler.chatRoomApiImpl.joinedRoomSyncApis[chat.api.account]
                if ((joinedRoomSyncApi != null)) {
                    val lastReadMsgId = joinedRoomSyncApi.getMessageIdOfLastViewedMessage(room)
                    // If this message is the last one viewed, everything in the room up to its
                    // time is marked read before it is stored. Otherwise the sync API decides from
                    // the message time.
                    if (lastReadMsgId != msg.messageId) {
                        isRead = joinedRoomSyncApi.isAlreadyRead(room, msgTime)
                    } else {
                        handler.chatRoomApiImpl.markMessagesReadUpToTimeForChatRoom(roomEntity.id, msgTime)
                        isRead = true
                    }
                }
                // Messages sent by the local user come back as read
                if (from == username || from == "$username@$domain") {
                    val message: Message =
                        Message(
                            chatId = roomEntity.id,
                            chatType = if (isCollab) ChatType.GROUPCHAT_COLLAB else ChatType.CHAT_ROOM,
                            status = 2,
                            creationTime = msgTime,
                            modificationTime = msgTime,
                            text = msg.plain,
                            externalId = msg.messageId,
                            readState = MessageReadState.READ,
                            remoteAddress = from
                        )
                    handler.chatRoomApiImpl.chatRepo.addMessage(message)
                } else {
                    // Read messages get status 11, unread collab messages get 12, and other unread
                    // messages get 10.
                    val message: Message =
                        Message(
                            chatId = roomEntity.id,
                            chatType = if (isCollab) ChatType.GROUPCHAT_COLLAB else ChatType.CHAT_ROOM,
                            status = if (isRead) {
                                            11
                                    } else if (!isRead && isCollab) {
                                            12
                                    } else 10,
                            creationTime = msgTime,
                            modificationTime = msgTime,
                            text = msg.plain,
                            externalId = msg.messageId,
                            readState = if (isRead) MessageReadState.READ else MessageReadState.UNREAD_NOT_SWIPED,
                            remoteAddress = from
                        )
                    handler.chatRoomApiImpl.chatRepo.addMessage(message)
                }
            }
        }
    }
}
