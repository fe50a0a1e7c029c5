package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.v2.ChatParticipant
import com.lanvino.common.controller.im.v2.Jid
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.Subject

/**
 * Single storage contract for messages, private/group/channel chats, conference rooms and the
 * server room list; lookups return Rx types or plain values as declared per method.
 */
interface ChatRepo {

    fun destroy()

    //<editor-fold desc="Message handling">
    /* ************************************************************************************ */
    /* *** MESSAGE HANDLING
     ***************************************************************************************/
    fun getNumberOfMessages(): Single<Int>

    /**
     * An empty id list yields an empty list rather than an error.
     */
    fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>>

    /**
     * Returns null when no message carries this external id; the call is synchronous, not wrapped
     * in Rx.
     */
    fun getMessageByExternalId(externalID: String): Message?

    fun getDataChangedObservable(): Observable<Int>

    fun getMessageById(id: Long): Maybe<Message>

    /**
     * Paging: offset and limit count messages, newest first, so offset 20 with limit 20 yields the
     * second page of twenty.
     */
    fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int, type: ChatType): Single<List<Message>>

    /**
     * Completes empty when the chat has no messages.
     */
    fun getLastMessageForChat(id: Long, type: ChatType): Maybe<Message>

    fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>>
    fun getUnreadMessagesAllChatRooms(): Single<List<Message>>
    fun getUnreadMessagesNotSwipedAllChatRooms(): Single<List<Message>>
    fun getUnreadMessagesNotSwipedAllChats(): Single<List<Message>>

    fun getUnreadMessagesForChat(id: Long, type: ChatType): Single<List<Message>>

    fun getLastIncomingMessageForChatRoom(id: Long): Maybe<Message>

    fun getLastMessageForChatRoom(id: Long): Maybe<Message>

    fun getNumberOfUnreadMessages(): Int

    fun getNumberOfUnreadMessagesForChat(id: Long, type: ChatType): Int

    fun getNumberOfUnreadMessagesForChatRoom(id: Long): Int

    fun getNumberOfUnreadCollabMessages(): Int

    val onMessagesReadObservable: Observable<List<Message>>

    val onMessagesAddedObservable: Observable<List<Message>>

    val onMessagesUpdatedObservable: Observable<List<Message>>

    /**
     * Returned as a Subject rather than an Observable, so callers can also emit into it.
     */
    val onMessagesReplacedObservable: Subject<List<Message>>

    val onMessagesRemovedObservable: Observable<List<Message>>

    fun markRead(messages: List<Message>)

    fun markReadChat(id: Long, type: ChatType)

    fun markReadChatRoom(id: Long)

    var lastAddedMessage: Message?

    /**
     * tempId defaults to null; it is optional.
     */
    fun addMessage(message: Message, tempId: String? = null)

    fun addMessages(messages: List<Message>)

    fun updateMessages(messages: List<Message>): Int

    fun deleteMessages(messages: List<Message>)

    val onChatMessagesReadObservable: Observable<List<ChatData>>
    //</editor-fold>

    //<editor-fold desc="Chat handling">
    /* ************************************************************************************ */
    /* *** CHAT HANDLING
     * Private, group and channel chats
     ***************************************************************************************/

    val onChatAddedObservable: Observable<List<ChatData>>

    val onChatDeleteObservable: Observable<List<ChatData>>

    val onChatUpdatedObservable: Observable<List<ChatData>>

    fun getAllChatRooms(): Single<List<ChatRoom>>

    fun getAllChats(): Single<List<ChatData>>

    fun getAllChatsForAccountId(accountId: String): Single<List<ChatData>>

    fun getChatsByType(type: ChatType): Single<List<ChatData>>

    fun getChatById(id: Long): Maybe<ChatData>

    fun getChatByRemoteAddressAndType(remoteAddress: String, chatType: ChatType, accountId: String): Maybe<ChatData>

    fun getChatRoom(id: Long): ChatRoom?

    fun getChatRoomByJid(jid: Jid): ChatRoom?

    fun getChatByParticipant(participant: ChatParticipant): Single<List<ChatData>>

    /**
     * Completes empty when no id is produced.
     */
    fun addChat(chatData: ChatData): Maybe<Long>

    fun updateChat(chatData: ChatData)

    fun deleteChat(chatData: ChatData): Maybe<Int>

    fun removeMessagesWithoutSyncing(chatData: ChatData)

    val chatRepoReloadedObservable: Observable<Boolean>

    fun getNumberOfChatsWithUnreadMessages(): Int

    fun updateChatTime(time: Long, chatId: Long)

    fun changeOwner(owner: String)

    fun replaceMessages(chatData: ChatData, messages: List<Message>)

    fun getGetChatCounterObservable(): Observable<ChatId>
    //</editor-fold>

    //<editor-fold desc="Conference handling">
    /* ************************************************************************************ */
    /* *** CONFERENCE HANDLING
     * Rooms and the server room list
     ***************************************************************************************/

    val onRoomAddedObservable: Observable<List<ChatRoom>>

    val onRoomDeletedObservable: Observable<List<ChatRoom>>

    val onRoomUpdatedObservable: Observable<List<ChatRoom>>

    /**
     * Returned as a Subject, so callers can also emit into it.
     */
    val onRoomReadObservable: Subject<List<ChatRoom>>

    fun addChatRoom(chatRoom: ChatRoom): Single<Long>

    fun updateChatRoom(chatRoom: ChatRoom)

    fun deleteChatRoom(chatRoom: ChatRoom)

    fun getUnreadMessagesForChatRoomUpToTime(id: Long, time: Long): Single<List<Message>>

    fun getUnfinishedFileTransfers(): Single<List<Message>>
    //</editor-fold>

    val onServerRoomListChangedObservable: Observable<List<LocalRoomInfo>>

    fun getRoomInfoByJid(jid: Jid): LocalRoomInfo?

    fun roomInTheServerList(jid: Jid): Boolean

    fun roomNameInTheList(name: String): Boolean

    fun addRoomInfo(info: LocalRoomInfo)

    fun replaceRoomInfos(infos: List<LocalRoomInfo>)

    /**
     * hideLocalRooms defaults to false, so local rooms are included unless asked otherwise.
     */
    fun getServerRoomList(query: String, withInfo: Boolean, hideLocalRooms: Boolean = false): List<LocalRoomInfo>

    fun removeRoomInfoWithJid(jid: Jid)

    fun updateRoomInfo(info: LocalRoomInfo)

    fun removeRoomInfosForAcc(accId: String)

    companion object {
        // Compile-time flag; being const false, branches guarded by it are fixed at build time.
        const val useRoomForAll = false
    }
}
