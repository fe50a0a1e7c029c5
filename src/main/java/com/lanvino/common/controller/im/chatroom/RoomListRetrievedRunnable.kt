/*
 * Handles the room list the server returns for an account. Each listed room becomes a
 * LocalRoomInfo entry and a candidate for detail download. The per-account info ticker is stopped
 * and restarted, with its queue replaced only when updateRoomList asked for details. The stored
 * room infos are then replaced, public rooms the server no longer reports are set offline, and the
 * new room names are published.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

class RoomListRetrievedRunnable (
        private val handler: ChatRoomMultiUserChatHandler,
        private val account: XmppAccount,
        private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent
) : Runnable {
    override fun run() {
        val groupsFromDb = ArrayList<LocalRoomInfo>()
        val listForSyncing = ArrayList<Jid>()
        // Stopped before the queue may be replaced; the ticker is started again further down.
        handler.chatRoomApiImpl.stopGettingRoomInfos(account)

        val chatRoomsInDb = handler.chatRoomApiImpl.chatRepo.getAllChatRooms().blockingGet()
        val roomKeysInDb = chatRoomsInDb.map { it.chatKey }
        Log.d(handler.chatRoomApiImpl.TAG, "ROOM_KEYS_IN_DB " + roomKeysInDb.joinToString())


        XmppApiMultiUserChat.get(account)

        // An entry that fails to parse ends the loop, but rooms read before it are kept.
        try {
            for (room in msg.roomsList) {
                groupsFromDb.add(LocalRoomInfo(room.name, account.userAtDomain, Jid.fromString(room.jid), "", ChatRoomAnonymousMode.FULL_ANONYMOUS, false, 0))
                listForSyncing.add(Jid.fromString(room.jid))
            }
        } catch (e: Exception) {
            Log.e("ERROR!", e.message)
        }

        // The queue is replaced only when details were requested. The flag is then reset, so the
        // next list retrieval does not queue requests unless updateRoomList asks again.
        if (handler.chatRoomApiImpl.downloadRoomInfos[account] == true) {
            handler.chatRoomApiImpl.waitingForInfo[account] = listForSyncing
        }
        handler.chatRoomApiImpl.downloadRoomInfos[account] = false

        // Restarted in every case; with no queued rooms its ticks do nothing.
        handler.chatRoomApiImpl.getRoomInfos(account)

        handler.chatRoomApiImpl.chatRepo.replaceRoomInfos(groupsFromDb)

        handler.chatRoomApiImpl.markPublicRoomsNotOnServerAsOffline()

        handler.chatRoomApiImpl.roomListChangedObserver.onNext(groupsFromDb.map { it.name })
    }

}
