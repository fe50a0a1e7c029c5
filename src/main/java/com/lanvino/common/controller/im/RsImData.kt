/*
 * Declares the message and conversation store that sync code works against. It covers adding,
 * updating, removing and looking up messages and conversations by id, external id, or remote key
 * and session type. It also tracks unread counts, marks messages read and exposes a ChatRepo.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

interface RsImData {
    fun removeBulkMessages(listIm: List<InstantMessageData>)
    /**
     * The nullable return lets a missing count differ from 0, so callers must handle null.
     */
    fun getRemoteSyncUnreadMessagesCount(conversationId: Long): Int?
    fun setRemoteSyncUnreadMessagesCount(conversationId: Long, count: Int)
    fun markMessagesRead(conversationData: ImConversationData)
    fun getMessageByExternalId(externalId: String) : InstantMessageData?
    fun markMessagesRead(listIm: List<InstantMessageData>)
    fun setRemoteStorage(remoteStorageMessages: IImRemoteStorage)
    fun updateMessage(im: InstantMessageData)
    fun addMessage(im: InstantMessageData)
    fun addMessage(im: InstantMessageData, internalConversationId: String)
    fun removeMessage(im: InstantMessageData)
    fun replaceMessages(imConversationData: ImConversationData, listOfAddMessages: ArrayList<InstantMessageData>)
    fun getLastMessageForConversation(conversationId: Long) : InstantMessageData?
    fun removeMessages(conversation: ImConversationData, shouldSync: Boolean)
    fun getMessageById(id: Long): InstantMessageData?
    fun addMessages(listIm: List<InstantMessageData>)
    fun addConversation(conversation: ImConversationData)
    fun addConversations(listConversations: List<ImConversationData>)
    fun updateConversation(conversation: ImConversationData)
    fun removeConversation(conversation: ImConversationData)
    /**
     * RemoteStorageImDataObserver uses this to find a message's conversation, and a null result
     * makes it skip that message.
     */
    fun getConversationById(conversationId: Long): ImConversationData?

    fun getNumberOfUnreadMessagesForConversation(conversationId: Long) : Int
    fun getUnreadMessagesForConversation(conversationId: Long) : List<InstantMessageData>

    fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData?
    fun updateSyncableAccounts(accounts: Set<String>)
    /**
     * RemoteStorageImDataObserver subscribes to this repo's message and chat change streams and
     * calls its getChatById.
     */
    val chatRepo: ChatRepo
}
