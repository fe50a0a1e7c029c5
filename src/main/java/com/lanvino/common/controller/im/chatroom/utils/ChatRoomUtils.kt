/*
 * Creates a test chat room and then posts 301 numbered messages into it, all inside one Single
 * that runs on a fresh thread. The room is named CPTESTX plus the current time in milliseconds,
 * and that unique name is how the room is found again once the repository reports it as added.
 */
package com.lanvino.common.controller.im.chatroom.utils

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.ParticipantsSet
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

object ChatRoomUtils {
    fun createPublicRoomCPTESTXAndAdd301Messages(api: ChatRoomApi, repo: ChatRepo, userAtDomain: String): Single<Boolean> {
        return Single.fromCallable {
            val time = System.currentTimeMillis()
            val roomName = "CPTESTX$time"
            val roomDescription = "CPTESTX descripton"
            val chatRoomType = ChatType.CHAT_ROOM.typeId;
            val adminId: String = userAtDomain;
            val roomAdmin = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, adminId, adminId);
            val admins = ParticipantsSet(roomAdmin);
            val state = ChatRoomState.ACTIVE
            val privateRoom = true

            val creatingRoom = ChatRoom(0L, chatRoomType, null, null, roomName, roomDescription, admins, null,  null,   null,    0, adminId, privateRoom, time, time, state, 0, null, null, false, false, false, null, null)
            api.createRoom(creatingRoom)

            // Blocks this worker thread until an emission of added rooms includes one with the
            // same name; room creation completes asynchronously, so messages cannot be sent before
            // this returns.
            val createdChatRoom = repo.onRoomAddedObservable.filter { rooms -> rooms.any { it.name == creatingRoom.name } }.blockingFirst().find { it.name == creatingRoom.name }

            if (createdChatRoom == null) {
                false
            } else {
                // Sends the texts "1" through "301" with a half-second pause after each, so the
                // Single takes at least about 150 seconds before emitting true.
                for (iteration in 1..301) {
                    api.sendMessage(createdChatRoom, iteration.toString())
                    Thread.sleep(500)
                }
                true
            }
        }.subscribeOn(Schedulers.newThread())
    }
}
