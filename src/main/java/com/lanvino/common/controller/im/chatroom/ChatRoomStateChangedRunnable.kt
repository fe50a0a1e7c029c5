/*
 * Applies one room-state-changed event to the stored chat room for this chat. The chat is looked
 * up in the cache, and its key is used to refresh local room info. The room is then taken from the
 * repository, or from the cache's unsaved copy while the room is still pending. Its name,
 * description, visibility, anonymity, topic, open and moderated fields are overwritten from the
 * event. The cache state then decides whether to join, accept, decline, save or drop the room.
 * Last, private rooms that are synced and ready get their member list requested.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

/**
 * Runnable built from one event and the chat that raised it; all shared state (cache, repository,
 * sync queues) is reached through handler.chatRoomApiImpl.
 */
internal class ChatRoomStateChangedRunnable(
    private val handler: ChatRoomMultiUserChatHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(
            handler.chatRoomApiImpl.TAG,
            "onMultiUserChatRoomStateChanged: name ${msg.state.name}| " +
                    "is ready ${msg.state.isReady}| " +
                    "creation ${msg.state.creation} " +
                    "|description: ${msg.state.description} " +
                    "|isCreatedBySelf ${msg.state.isCreatedBySelf} " +
                    "|isPersistent ${msg.state.isPersistent} " +
                    "|public ${msg.state.isPublic} "
                    + "| anonymousMode ${msg.state.anonymousMode}"
                    + "| key: ${handler.chatRoomApiImpl.cache.getChatKeyByChat(chat)}"
        )
        val roomInfo: Xmppmultiuserchat.XmppMultiUserChatRoomState = msg.state
        val chatKey = handler.chatRoomApiImpl.cache.getChatKeyByChat(chat)
        // When the chat has no key in the cache, the whole event is ignored, including
        // updateLocalRoomInfo.
        chatKey?.let {
            handler.chatRoomApiImpl.updateLocalRoomInfo(it, roomInfo)
            var chatRoom =
                handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(it)
            // Records whether the room was already in the repository before any fallback to the
            // cached copy; the WAITING_TO_JOIN_FROM_SYNC branch uses it to choose updateChatRoom
            // or addChatRoom.
            val isRoomExists = chatRoom != null
            val cacheItem = handler.chatRoomApiImpl.cache.getChatRoomCacheItem(it)
            // The public flag reaches the cache item even when no room is resolved below.
            cacheItem?.isPublic = msg.state.isPublic

            // A room missing from the repository is taken from the cache item only in the three
            // pending states; otherwise chatRoom stays null and nothing below runs.
            if (
                (chatRoom == null) &&
                listOf(ChatRoomCacheState.INVITED,
                    ChatRoomCacheState.WAITING_TO_JOIN,
                    ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC)
                    .contains(cacheItem?.state)) {
                chatRoom = cacheItem?.notSavedchatRoom
            }

            chatRoom?.let { room ->
                Log.d(
                    handler.chatRoomApiImpl.TAG,
                    "Room Info name| old ${room.name} | new ${roomInfo.name}"
                )
                // Empty name or description in the event keeps the stored value, while the public
                // flag, anonymity, topic, open and moderated are always overwritten.
                if (roomInfo.name.isNotEmpty()) {
                    room.name = roomInfo.name

                    // Only joined rooms push the new name to the account's joined-room sync API;
                    // pending rooms carry it in the room object when they are added.
                    if(listOf(
                            ChatRoomCacheState.JOINED_SYNCED,
                            ChatRoomCacheState.JOINED_WAITING_FOR_SYNC)
                            .contains(cacheItem?.state)){
                        handler.chatRoomApiImpl.joinedRoomSyncApis[chat.api.account]?.updateField(room.chatKey to (JoinRoomStorageField.ROOM_NAME to roomInfo.name))
                    }
                }
                if (roomInfo.description.isNotEmpty()) room.description = roomInfo.description
                room.publicRoom = roomInfo.isPublic

                // Maps the event's integer to the enum: 0 non-anonymous, 1 semi, 2 full; any other
                // value, for example 5, also becomes NON_ANONYMOUS.
                when (roomInfo.anonymousMode) {
                    0 -> {
                        room.anonymousMode =
                            ChatRoomAnonymousMode.NON_ANONYMOUS
                    }

                    1 -> {
                        room.anonymousMode =
                            ChatRoomAnonymousMode.SEMI_ANONYMOUS
                    }

                    2 -> {
                        room.anonymousMode =
                            ChatRoomAnonymousMode.FULL_ANONYMOUS
                    }

                    else -> {
                        room.anonymousMode =
                            ChatRoomAnonymousMode.NON_ANONYMOUS
                    }
                }

                // A subject of a single space is stored as an empty topic, the same rule
                // ChatRoomSubjectChangedRunnable applies.
                room.topic = if (roomInfo.subject == " ") "" else roomInfo.subject
                room.open = roomInfo.isOpen
                room.moderated = roomInfo.isModerated

                // A null cacheItem falls to the else branch; in the named branches the state match
                // means cacheItem is non-null.
                when (cacheItem?.state) {
                    ChatRoomCacheState.INVITED,
                    ChatRoomCacheState.WAITING_TO_JOIN -> {
                        // Only persistent rooms or collab items are kept; a room with isPersistent
                        // false and isCollab false is declined, removed from the cache, and the
                        // method returns before the member-list check.
                        if (roomInfo.isPersistent || cacheItem.isCollab) {
                            // Queued for the joined-room sync; lastViewed and joinTime both start
                            // from the room's join time.
                            handler.chatRoomApiImpl.joinedRoomsToSync.add(
                                JoinedRoomData(
                                    roomJid = room.chatKey,
                                    roomCreator = room.roomCreator,
                                    lastViewed = room.joinTimeInSec,
                                    joinTime = room.joinTimeInSec
                                )
                            )
                            if (cacheItem.state == ChatRoomCacheState.WAITING_TO_JOIN) {
                                Log.d(
                                    handler.chatRoomApiImpl.TAG,
                                    "Joining room ${room.chatKey} with string: ${handler.chatRoomApiImpl.getLastMessageDateString(
                                        room
                                    )}"
                                )
                                // A room waiting to join is joined, while an invited room is
                                // accepted; both pass the last message date string built from the
                                // room.
                                chat.join(
                                    false,
                                    true,
                                    chat.api.account.settings.username,
                                    "",
                                    handler.chatRoomApiImpl.getLastMessageDateString(room),
                                    ArrayList()
                                )
                            } else { //Invited
                                Log.d(handler.chatRoomApiImpl.TAG, "Accepting join: ${room.name}")
                                chat.accept(
                                    chat.api.account.settings.username,
                                    handler.chatRoomApiImpl.getLastMessageDateString(room),
                                    ArrayList()
                                )
                            }
                            // blockingGet waits for the insert so the unsaved copy is only cleared
                            // and the state only set to JOINED_SYNCED after the room is stored.
                            handler.chatRoomApiImpl.chatRepo.addChatRoom(room).blockingGet()
                            handler.chatRoomApiImpl.cache.getChatRoomCacheItem(room.chatKey)?.notSavedchatRoom = null
                            handler.chatRoomApiImpl.setChatRoomState(
                                room.chatKey,
                                ChatRoomCacheState.JOINED_SYNCED
                            )

                            // Sync entries are batched: with three rooms waiting, the first two
                            // only queue entries and the last flushes all three to the account's
                            // sync API, after which the queue is cleared.
                            if (!handler.chatRoomApiImpl.cache.hasWaitingToJoinChats()) {
                                handler.chatRoomApiImpl.joinedRoomSyncApis[chat.api.account]?.addJoinedRooms(
                                    handler.chatRoomApiImpl.joinedRoomsToSync
                                )
                                handler.chatRoomApiImpl.joinedRoomsToSync.clear()
                            }
                        } else {
                            chat.decline("")
                            handler.chatRoomApiImpl.cache.remove(chat)
                            return
                        }
                    }
                    // In JOINED_WAITING_FOR_SYNC and BEING_REMOVED the fields set above are not
                    // saved to the repository here.
                    ChatRoomCacheState.JOINED_WAITING_FOR_SYNC -> {

                    }
                    ChatRoomCacheState.JOINED_NOT_SYNCABLE -> throw NotImplementedError()
                    // Synced rooms are saved only when persistent or collab; otherwise the method
                    // returns and skips the member-list request.
                    ChatRoomCacheState.JOINED_SYNCED -> {
                        if (roomInfo.isPersistent || cacheItem.isCollab) {
                            handler.chatRoomApiImpl.chatRepo.updateChatRoom(room)
                        } else {
                            return
                        }
                    }
                    ChatRoomCacheState.BEING_REMOVED -> {

                    }
                    // Rooms queued from sync are joined, keep the lastViewedMessage of the queued
                    // copy, become JOINED_SYNCED and ACTIVE, then are updated or inserted
                    // depending on isRoomExists.
                    ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {
                        if (roomInfo.isPersistent || cacheItem.isCollab) {
                            chat.join(false, true, chat.api.account.settings.username, "", handler.chatRoomApiImpl.getLastMessageDateString(room), ArrayList())
                            val item = handler.chatRoomApiImpl.cache.getChatRoomCacheItem(room.chatKey)
                            if (item != null) {
                                // When the room itself came from the cache, queued is that same
                                // object, so the copy leaves lastViewedMessage unchanged.
                                val queued = item.notSavedchatRoom
                                if (queued != null) {
                                    room.lastViewedMessage = queued.lastViewedMessage
                                }
                                item.notSavedchatRoom = null
                                handler.chatRoomApiImpl.setChatRoomState(
                                    item.chatKey,
                                    ChatRoomCacheState.JOINED_SYNCED
                                )
                                // ACTIVE is set only if the cache item still exists; otherwise the
                                // room is saved with its previous state.
                                room.state = ChatRoomState.ACTIVE
                            }
                            if (isRoomExists) {
                                handler.chatRoomApiImpl.chatRepo.updateChatRoom(room)
                            } else {
                                handler.chatRoomApiImpl.chatRepo.addChatRoom(room).blockingGet()
                            }
                        } else {
                            // Rejected rooms leave the cache; a room already in the repository is
                            // marked OFFLINE and saved, while an unsaved one is discarded.
                            handler.chatRoomApiImpl.cache.remove(cacheItem.xmppChat)
                            if (isRoomExists) {
                                room.state = ChatRoomState.OFFLINE
                                handler.chatRoomApiImpl.chatRepo.updateChatRoom(room)
                            }
                        }
                    }
                    else -> {}
                }
                Log.d(handler.chatRoomApiImpl.TAG, "room info updating chat room| name: ${room.name} jid:${room.chatKey} desc:${room.description}")
                Log.d(handler.chatRoomApiImpl.TAG, "room info 2 room| time string: ${roomInfo.creation} time: ${room.creationTime}")

                // Public rooms never request a member list here; a private room needs its cache
                // item in JOINED_SYNCED at this point and the event to report it ready.
                if (cacheItem?.state == ChatRoomCacheState.JOINED_SYNCED && roomInfo.isReady) {
                    if (!msg.state.isPublic) {
                        handler.chatRoomApiImpl.requestMemberList(
                            chat,
                            room.chatKey
                        )
                    }
                }
            }
        }
    }

}
