/*
 * Declares the contract for XMPP multi-user chat rooms: creating, joining, inviting, messaging,
 * leaving and deleting ChatRoom entries, plus member and capability queries. State changes, errors
 * and service availability reach callers through Rx streams, not return values. accountConnected
 * and accountDisconnected pass account lifecycle to the implementation.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.Participant
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.handler.XmppMultiUserChatHandler

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.Subject

interface ChatRoomApi {
    fun createRoom(chatRoom: ChatRoom)

    fun updateRoomDetails(chatRoom: ChatRoom)

    fun joinRooms(roomsJid: List<LocalRoomInfo>, account: XmppAccount)

    fun inviteMembers(chatRoom: ChatRoom)

    fun sendMessage(chatRoom: ChatRoom, message: String)

    fun deleteRoom(chatRoom: ChatRoom)

    fun leaveRoom(chatRoom: ChatRoom)

    fun requestMembersList(chatRoom: ChatRoom): Boolean

    fun removeMember(
        chatRoom: ChatRoom,
        participant: Participant
    )

    fun updateJoinedRooms()

    fun isServiceAvailable(userAtDomain: String): Boolean

    fun isServiceAvailableForAnyAccount(): Boolean

    /**
     * Being a Subject, this both emits sets of strings and accepts pushed values, so any holder
     * can publish into it.
     */
    val onServiceAvailabilityObservable: Subject<Set<String>>

    val chatHandler: XmppMultiUserChatHandler

    fun clearCacheForAccount(account: XmppAccount)

    fun isGroupChatCapable(buddyKey: String): Boolean

    fun updateRoomList(downloadDetails: Boolean)

    val onChatRoomStateObservable: Subject<ChatRoomStateEvent>

    /**
     * Unlike the two Subject properties, errors are exposed only as an Observable, so consumers
     * can subscribe but cannot emit.
     */
    val onErrorEventObservable: Observable<ChatRoomErrorEvent>

    fun accountConnected(xmppAccount: XmppAccount)

    fun accountDisconnected(xmppAccount: XmppAccount)

    /**
     * Returns a Single, so the outcome arrives once after subscription, as one Long or as an
     * error.
     */
    fun initCollabChat(chatKey: Jid, username: String, password: String, account: XmppAccount): Single<Long>

    fun reInviteToPrivateRoom(chatRoomId: Long, buddy: XmppBuddy)

    fun isChatRoomActive(chatKey: Jid): Boolean

    fun deleteCollabChatRoom(jid: Jid)

    fun getRoomInfo(accId: String, jid: Jid)

    fun forceOffline(jid: Jid)
}
