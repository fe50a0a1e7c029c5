/*
 * Declares remote-storage calls for syncing conversations and messages and fetching ranges of
 * them, with most operations offered twice: once for the storio ImConversationData and
 * InstantMessageData entities and once for the room ChatData and Message entities.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.remotesync.RemoteSyncKey

import java.util.ArrayList

interface IImRemoteStorage {
    //notifications to store
    fun updateImConversation(conversation: ImConversationData)
    fun updateImConversation(conversation: ChatData)
    fun updateMessage(conversation: ImConversationData?, im: InstantMessageData?)
    fun syncNewMessage(
        conversation: ImConversationData,
        im: InstantMessageData
    )

    fun syncNewMessages(listOfMessages: List<InstantMessageData>)
    fun updateMessage(conversation: ChatData?, im: Message?)
    fun syncNewMessage(conversation: ChatData, im: Message)

    //messages revision
    fun getMessageCount(account: Account)
    fun syncNewMessagesNew(listOfMessages: List<Message>)
    /**
     * offset and numberOfMessages pick the range of a conversation's message history to fetch; the
     * ChatData overload takes the same range.
     */
    fun fetchRangeRevision(
        conversation: ImConversationData,
        offset: Int,
        numberOfMessages: Int
    )

    fun fetchRangeRevision(conversation: ChatData, offset: Int, numberOfMessages: Int)
    fun fetchConversations(listOfConversations: ArrayList<ImConversationData>)
    fun fetchChats(listOfChats: ArrayList<ChatData>)
    /**
     * Unlike the list overloads, this one fetches by offset under a RemoteSyncKey rather than from
     * given conversations.
     */
    fun fetchConversations(offset: Int, key: RemoteSyncKey)
}
