/*
 * Declares the chat controller contract that callers use to open IM, SMS and collaboration
 * conversations, send text, files and images, act on incoming file transfers and register
 * observers. Conversation setup returns a ChatParserResult or, for collab chat, a Single<Long>,
 * while file and image sending return an Observable<Boolean> stream.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet

import io.reactivex.Observable
import io.reactivex.Single

interface IChatApi {

    fun initImConversation(buddyKeySet: ParticipantsSet): ChatParserResult

    fun initSMSConversation(buddyKeySet: ParticipantsSet): ChatParserResult

    fun leaveGroupChat(roomId: String)

    fun isParticipantActive(imConversationData: ImConversationData, participant: Participant): Boolean

    /**
     * Unlike initImConversation and initSMSConversation, this returns a Single, so its Long result
     * is delivered asynchronously to the subscriber.
     */
    fun initCollabChat(roomId: String, userName: String, password: String, account: Account): Single<Long>

    fun acceptMessage(message: MessageListItemData)

    fun rejectMessage(message: MessageListItemData)

    fun retryTransfer(message: MessageListItemData)

    fun incomingFileIsImage(message: MessageListItemData)

    fun incomingFileIsNotImage(message: MessageListItemData)

    fun destroy()

    fun attachObserver(observer: IChatApiObserver)

    fun detachObserver(observer: IChatApiObserver)

    /**
     * sendMessage accepts a conversation as an id, ChatData, ChatRoom or ImConversationData, and
     * each of those four returns a SendMessageResult; the participants-based overload below
     * returns nothing and needs the ChatType and remoteKey spelled out.
     */
    fun sendMessage(conversationId: Long, message: String): SendMessageResult

    fun sendMessage(chatData: ChatData, message: String): SendMessageResult

    fun sendMessage(chatRoom: ChatRoom, message: String): SendMessageResult

    fun sendMessage(imConversationData: ImConversationData, message: String): SendMessageResult

    fun sendMessage(participants: ParticipantsSet, message: String, type: ChatType, remoteKey: String)

    fun setComposingMessage(conversationId: Long, type: ChatType, isTyping: Boolean)

    fun chatRoomsEnabled(): Boolean

    val chatRoomApi: ChatRoomApi

    fun updateRoomList(downloadDetails: Boolean)

    fun isGroupChatCapable(buddyKey: String): Boolean

    fun isServiceAvailable(userAtDomain: String): Boolean

    /**
     * sendFiles names its target id while sendImages names it conversationId; both take a String
     * array and return an Observable<Boolean>.
     */
    fun sendFiles(selectedFiles: Array<String>, id: Long): Observable<Boolean>

    fun sendImages(selectedImages: Array<String>, conversationId: Long): Observable<Boolean>

    fun addParticipants(conversation: ImConversationData, participants: ParticipantsSet)

    fun isActive(conversationId: Long): Boolean

}
