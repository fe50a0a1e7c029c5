/*
 * Holds sync requests in separate queues until a messages module can take them, then replays them
 * in one flush. Callers add items through the addPending methods at any time. flushPendingItems
 * hands the queues to the given RemoteSyncMessagesModule in a fixed order: new messages, message
 * updates, conversation updates, conversation fetches, offset fetches, range revisions, then
 * message counts. The queues are CopyOnWriteArrayList, so each loop walks a snapshot taken when it
 * began.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule

import java.util.concurrent.CopyOnWriteArrayList

class RemoteSyncQueue {

    private val listOfUpdateItems = CopyOnWriteArrayList<UpdateMessage>()
    private val listOfUpdateConversations = CopyOnWriteArrayList<ImConversationData>()
    private val listOfFetchRangeRevisionRequest = CopyOnWriteArrayList<FetchRangeRevision>()
    private val listOfFetchConversations = CopyOnWriteArrayList<ImConversationData>()
    private val listOfGetMessageCount = CopyOnWriteArrayList<Account>()
    private val listOfSyncItems = CopyOnWriteArrayList<InstantMessageData>()
    /**
     * Each entry pairs a start offset with a RemoteSyncKey, and entries are merged per key when
     * flushed.
     */
    val listOfFetchConversationsOffset = CopyOnWriteArrayList<FetchConversationsOffset>()

    fun addPendingUpdateItem(conversation: ImConversationData, im: InstantMessageData) {
        listOfUpdateItems.add(UpdateMessage(conversation, im))
    }

    fun addPendingUpdateConversation(conversation: ImConversationData) {
        listOfUpdateConversations.add(conversation)
    }

    fun addPendingFetchRangeRevision(conversation: ImConversationData, offset: Int, numberOfMessages: Int) {
        listOfFetchRangeRevisionRequest.add(FetchRangeRevision(conversation, offset, numberOfMessages))
    }

    /**
     * Appends items one by one; duplicates are kept and passed on in the flushed list.
     */
    fun addPendingFetchConversations(conversations: List<ImConversationData>) {
        for (data in conversations) {
            listOfFetchConversations.add(data)
        }
    }

    fun addPendingGetMessagesCount(account: Account) {
        listOfGetMessageCount.add(account)
    }

    fun addPendingSyncItem(im: InstantMessageData) {
        listOfSyncItems.add(im)
    }

    /**
     * Overload of the list version that queues a paged fetch by offset and key instead of specific
     * conversations.
     */
    fun addPendingFetchConversations(offset: Int, key: RemoteSyncKey) {
        listOfFetchConversationsOffset.add(FetchConversationsOffset(offset, key))
    }

    fun addPendingSyncItems(listOfMessages: List<InstantMessageData>) {
        for (data in listOfMessages) {
            listOfSyncItems.add(data)
        }
    }

    fun flushPendingItems(remoteSyncModule: RemoteSyncMessagesModule) {
        if (listOfSyncItems.isNotEmpty()) {
            // All pending new messages go out in one call, unlike updates, which are sent one call
            // per item.
            remoteSyncModule.syncNewMessages(listOfSyncItems)
            listOfSyncItems.clear()
        }

        if (listOfUpdateItems.isNotEmpty()) {
            for (message in listOfUpdateItems) {
                remoteSyncModule.updateMessage(message.conversation, message.im)
            }
            listOfUpdateItems.clear()
        }
        if (listOfUpdateConversations.isNotEmpty()) {
            for (data in listOfUpdateConversations) {
                remoteSyncModule.updateImConversation(data)
            }
            listOfUpdateConversations.clear()
        }
        if (listOfFetchConversations.isNotEmpty()) {
            // A copy is passed, so the clear() that follows does not empty the list the module
            // received.
            val list = arrayListOf<ImConversationData>()
            list.addAll(listOfFetchConversations)
            remoteSyncModule.fetchConversations(list)
            listOfFetchConversations.clear()
        }
        if (listOfFetchConversationsOffset.isNotEmpty()) {
            // fetch once per pending key, from that key's smallest pending offset
            for ((key, offsets) in listOfFetchConversationsOffset.groupBy { it.key }) {
                // Example: pending (10, A), (0, A) and (5, B) give fetchConversations(0, A) and
                // fetchConversations(5, B), and all three entries are removed. The fallback 0 is
                // not reached because groupBy never yields an empty group.
                val minOffset = offsets.minBy { it.offset }?.offset ?: 0
                // Without a key nothing is fetched and those offsets stay queued.
                if (key != null) {
                    remoteSyncModule.fetchConversations(minOffset, key)
                    listOfFetchConversationsOffset.removeAll(offsets)
                }
            }
        }
        if (listOfFetchRangeRevisionRequest.isNotEmpty()) {
            for (revision in listOfFetchRangeRevisionRequest) {
                remoteSyncModule.fetchRangeRevision(revision.conversation, revision.offset, revision.numberOfMessages)
            }
            listOfFetchRangeRevisionRequest.clear()
        }
        if (listOfGetMessageCount.isNotEmpty()) {
            for (account in listOfGetMessageCount) {
                // One request per queued account, so an account queued twice is asked for twice.
                remoteSyncModule.getMessageCount(account)
            }
            listOfGetMessageCount.clear()
        }
    }


}
