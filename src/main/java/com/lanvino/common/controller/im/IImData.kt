/*
 * Declares the local instant-message store: lookups of conversations and messages by id or key,
 * unread counts, single and bulk changes, migration hooks built on ImDbStorioMigrationHelper
 * parcels, and Observable properties that announce additions, updates, removals and read marks.
 * Most reads return values synchronously, and a few Single properties deliver results
 * asynchronously. One extension adds a conversation and waits for it to appear in the added
 * stream.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.migrate.ImDbStorioMigrationHelper
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

import io.reactivex.Observable
import io.reactivex.Single

import java.util.ArrayList

interface IImData {

    //get by id
    fun getConversationById(conversationId: Long): ImConversationData?
    fun getMessageByExternalId(externalId: String): InstantMessageData?
    fun getMessageById(id: Long): InstantMessageData?

    //get with special params, only store
    fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData?
    fun getConversationByParticipants(participants: String): ImConversationData?
    //get list
    val allConversations: List<ImConversationData>
    fun getAllGroupChatConversations(accountId: String): List<ImConversationData>
    fun getUnfinishedFileTransfers(): List<InstantMessageData>
    fun getUnreadMessages(): List<InstantMessageData>
    val unreadNotSwipedMessagesRx: Single<List<InstantMessageData>>
    /**
     * Pages through a conversation's messages by a starting offset and a count.
     */
    fun getNMessageWithOffsetForConversation(
        conversationId: Long,
        offset: Int,
        numberOfMessages: Int
    ): List<InstantMessageData>

    //others
    val allSmsConversationsByModTime: List<ImConversationData>
    val allImConversationsByModTime: List<ImConversationData>
    val lastAddedMessage: InstantMessageData?
    fun getLastMessageForConversation(conversationId: Long): InstantMessageData?
    fun areConversationsConverted(): Boolean
    fun getNumberOfUnreadMessages(): Int
    fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int
    fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData>

    //change list
    fun addConversation(conversation: ImConversationData)
    fun addMessage(im: InstantMessageData, internalConversationId: String)
    fun addMessage(im: InstantMessageData)
    fun updateConversation(conversation: ImConversationData)
    fun updateMessage(im: InstantMessageData)
    fun removeMessage(im: InstantMessageData)
    fun removeMessages(conversation: ImConversationData, shouldSync: Boolean)
    fun removeConversation(conversation: ImConversationData)
    fun addConversations(listConversations: List<ImConversationData>)
    fun addMessages(listIm: List<InstantMessageData>)
    fun addMessages(listIm: List<InstantMessageData>, conversationId: String)
    fun updateMessages(listIm: List<InstantMessageData>)
    fun removeBulkMessages(listIm: List<InstantMessageData>)
    fun markMessagesRead(conversationData: ImConversationData)
    fun markMessagesRead(listIm: List<InstantMessageData>)
    val numberOfUnreadIMs: Int
    val numberOfUnreadSMSs: Int
    val numberOfUnreadCollabMessages: Int
    /**
     * Unlike the Int counters beside it, the total is delivered as a Single, so callers subscribe
     * to receive it.
     */
    val totalNumberOfMessages: Single<Int>
    val numberOfChatsWithUnreadMessages: Int
    fun markMessagesRead(conversationId: Long)

    //observables
    val observableOnListMessagesAdded: Observable<List<InstantMessageData>>
    val observableOnListMessagesReplaced: Observable<List<InstantMessageData>>
    val observableOnListMessageUpdated: Observable<List<InstantMessageData>>
    val observableOnListMessagesRemoved: Observable<List<InstantMessageData>>
    val observableOnListConversationsAdded: Observable<ArrayList<ImConversationData>>
    val observableOnConversationAdded: Observable<ImConversationData>
    val observableOnConversationUpdated: Observable<ImConversationData>
    val observableOnConversationMarkRead: Observable<ImConversationData>
    val observableOnConversationRemove: Observable<ImConversationData>
    val observableOnMessagesRead: Observable<List<InstantMessageData>>
    val observableOnCounterChanged: Observable<List<InstantMessageData>>
    val observableOnDataChanged: Observable<Any>

    //migration
    fun migrationRead(): ImDbStorioMigrationHelper.ImDbStorioParcel
    /**
     * Takes the same ImDbStorioParcel type that migrationRead returns, so a read result can be
     * passed straight back in.
     */
    fun migrationWrite(dbParcel: ImDbStorioMigrationHelper.ImDbStorioParcel)
    val chatRepo: ChatRepo
    fun setupConvert()
    fun conversationsConverted()
    fun messagesConverted()
}

/**
 * Adds the conversation and blocks until the store reports the added conversation that [matches].
 * It listens from before the insert, whose io thread may emit before a later subscription would.
 */
fun IImData.addConversationAndAwait(conversation: ImConversationData, matches: (ImConversationData) -> Boolean): ImConversationData {
    // filter drops conversations added by other callers, and replay(1) keeps the last one that
    // passes, so a match emitted before blockingFirst subscribes is still delivered to it; for
    // example, if an unrelated conversation is emitted first and the match second, only the match
    // is held.
    val added = observableOnConversationAdded.filter(matches).replay(1)
    // connect starts the upstream subscription and returns the handle used to end it.
    val listening = added.connect()
    addConversation(conversation)
    // blockingFirst waits on the calling thread until a match is replayed, and throws
    // NoSuchElementException if the stream completes with none; the connection is disposed only
    // after a match returns.
    return added.blockingFirst().also { listening.dispose() }
}
