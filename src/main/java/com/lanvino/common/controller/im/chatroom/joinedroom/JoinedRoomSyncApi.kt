/*
 * Contract for keeping the joined-room list in step with the XMPP account: fetch, per-room
 * read-state queries and field updates, list mutations, and a subject that publishes the changed
 * list.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.v2.Jid
import com.rendator.sdk.handler.XmppAccountHandler
import io.reactivex.subjects.Subject

interface JoinedRoomSyncApi : XmppAccountHandler {
    fun fetchAndUpdate()
    fun getLastViewedMessageTimeInMs(chatKey: Jid): Long

    fun getMessageIdOfLastViewedMessage(chatKey: Jid): String
    fun isAlreadyRead(chatKey: Jid, time: Long): Boolean
    /**
     * Each pair maps a room to one field and its new value.
     */
    fun updateField(newField: Pair<Jid, Pair<JoinRoomStorageField, String>>)
    fun updateFields(newFields: List<Pair<Jid, Pair<JoinRoomStorageField, String>>>)
    fun destroy()

    fun joinRoomsListChangedObservable(): Subject<List<JoinedRoomData>>
    fun addJoinedRoom(room: JoinedRoomData)
    fun addJoinedRooms(rooms: List<JoinedRoomData>)
    fun removeJoinedRoom(room: JoinedRoomData)
}
