/*
 * Reacts to a multi-user chat error for a cached room. It logs the error, undoes cache and sync
 * state according to the numeric error type, then publishes a ChatRoomErrorEvent. For type 3 the
 * outcome depends on the cache state: an invited room is declined and dropped, a waiting-to-join
 * room is dropped, and a locally left room that is still online in the repository is deleted.
 * Types 9 and 6 remove the room from the cache and from the account's joined-room sync list, type
 * 9 only for LOCALLY_LEFT rooms and type 6 only for non-collab rooms.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents

internal class MultiUserChatErrorRunnable(private val handler: ChatRoomMultiUserChatHandler,
                                          private val chat: XmppMultiUserChat,
                                          private val msg: XmppMultiUserChatEvents.MultiUserChatErrorEvent) : Runnable {
    override fun run() {
        val roomCache = handler.chatRoomApiImpl.cache.getChatRoomCacheItem(chat)
        // Errors for chats that have no cache item are ignored: nothing is logged and no event is
        // sent.
        roomCache ?: return
        Log.e(handler.chatRoomApiImpl.TAG, "On onMultiUserChatError ${msg.error} type:  ${handler.chatRoomApiImpl.getErrorDescFromType(msg.type)} room: ${roomCache.chatKey}")

        @Suppress("IMPLICIT_CAST_TO_ANY")
        when (msg.type) {
            3 -> {
                when (roomCache.state) {
                    ChatRoomCacheState.INVITED -> {
                        chat.decline("")
                        handler.chatRoomApiImpl.cache.remove(chat)
                    }
                    ChatRoomCacheState.WAITING_TO_JOIN -> {
                        handler.chatRoomApiImpl.cache.remove(roomCache.xmppChat)

                        // Joined rooms collected while joins were pending are passed to the
                        // account's sync object only once no waiting chat remains in the cache.
                        // The buffer is then cleared.
                        if (!handler.chatRoomApiImpl.cache.hasWaitingToJoinChats()) {
                            handler.chatRoomApiImpl.joinedRoomSyncApis[chat.api.account]?.addJoinedRooms(handler.chatRoomApiImpl.joinedRoomsToSync)
                            handler.chatRoomApiImpl.joinedRoomsToSync.clear()
                        }
                    }
                    ChatRoomCacheState.LOCALLY_LEFT -> {
                        val chatRoom = handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(roomCache.chatKey)
                        if (chatRoom != null && !chatRoom.isOffline){
                            handler.chatRoomApiImpl.deleteRoom(chatRoom)
                        }
                    }

                    else -> {}
                }

            }

            9 -> {
                if (roomCache.state == ChatRoomCacheState.LOCALLY_LEFT) {
                    handler.chatRoomApiImpl.joinedRoomSyncApis[chat.api.account]?.removeJoinedRoom(JoinedRoomData(roomCache.chatKey))
                    handler.chatRoomApiImpl.cache.remove(chat)
                }
            }
            6 -> {
                if (!roomCache.isCollab) {
                    handler.chatRoomApiImpl.joinedRoomSyncApis[chat.api.account]?.removeJoinedRoom(JoinedRoomData(roomCache.chatKey))
                    handler.chatRoomApiImpl.cache.remove(chat)
                }
            }

        }

        // msg.type indexes ChatRoomErrorType.values(), so the enum's declaration order must match
        // the event's type numbers. A type outside that range throws
        // ArrayIndexOutOfBoundsException.
        handler.chatRoomApiImpl.errorEventObservable.onNext(ChatRoomErrorEvent(roomCache.chatKey,
                ChatRoomErrorType.values()[msg.type], msg.error))
    }

}
