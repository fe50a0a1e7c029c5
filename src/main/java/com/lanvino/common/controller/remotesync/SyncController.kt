/*
 * Queues outgoing sync requests by kind and sends them over a RemoteSync connection in a fixed
 * priority order. Sync items and delete updates go out before any fetch, and fetches wait behind
 * each other. Every request passed to sendRequest is kept in its kind's list, whether it was sent
 * or not. It leaves that list only when handleEvent sees a response carrying the same request id,
 * and handleEvent may then push the next queued fetch. Update items that have no server id yet are
 * held until a sync-items response supplies one. init loads the three change queues from
 * RemoteSyncStorage, while dispose saves them back and empties every queue, so the fetch queues
 * are never persisted.
 */
package com.lanvino.common.controller.remotesync

import android.content.Context

import com.lanvino.common.controller.remotesync.connection.RemoteSync
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.lanvino.common.util.Log

import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * delegate receives each handled event after the queues have been updated, except
 * OnConnectionState, which it sees before queued sync items are re-dispatched.
 */
class SyncController(
        val delegate: SyncDelegate) {

    private val TAG = javaClass.name

    /**
     * Sent sync items stay here until OnSyncItemsComplete removes them by request id. Unsent ones
     * are re-dispatched when the connection reports Connected or when a fetch checks for pending
     * changes.
     */
    private val syncItems = mutableListOf<SyncRequest.SyncItemRequest>()
    /**
     * Also holds updates with serverId 0 or -1 that were never sent; OnSyncItemsComplete matches
     * these by clientId.
     */
    private val updateItems = mutableListOf<SyncRequest.UpdateItemRequest>()
    private val updateConversationItems = mutableListOf<SyncRequest.UpdateConversationRequest>()
    /**
     * Fetch queues hold both sent requests awaiting a response and requests parked because
     * higher-priority work was pending.
     */
    private val fetchConversationsItems = mutableListOf<SyncRequest.FetchConversationsRequest>()
    private val fetchConversationsListItems = mutableListOf<SyncRequest.FetchConversationsListRequest>()
    private val fetchRangeItems = mutableListOf<SyncRequest.FetchRangeRevisionRequest>()
    private val getMessageCountItems = mutableListOf<SyncRequest.GetMessageCountRequest>()

    fun sendRequest(request: SyncRequest, remoteSync: RemoteSync) {
        Log.d(TAG, "SendRequest called for remote sync connection with key: ${remoteSync.remoteSyncData.key}}")

        Log.d(TAG, "Sending ${request::class.java.name} item")

        // Every branch adds the request to its queue whether delegateRequest sent it or not; only
        // an unsynced update skips delegateRequest.
        when (request) {
            is SyncRequest.SyncItemRequest -> {

                syncItems.add(delegateRequest(request, remoteSync, getSendSyncItem()))

                Log.d(TAG, "SyncItemRequest list count: " + syncItems.size)

            }
            is SyncRequest.UpdateItemRequest -> {


                //this is if item is not yet synced with server -> we need to update its state only locally
                if (request.serverId == 0L || request.serverId == -1L){
                    Log.d(TAG, "Update item is not synced so it will be stored to update list")
                    updateItems.add(request)
                    // Returning here keeps the update unsent. OnSyncItemsComplete later rebuilds
                    // it with the server id, e.g. serverId -1 with clientId 7 becomes an update
                    // for the server id returned for clientId 7.
                    return
                }

                updateItems.add(delegateRequest(request, remoteSync, getSendUpdateItem()))

                Log.d(TAG, "UpdateItemRequest list count: " + updateItems.size)



            }
            is SyncRequest.UpdateConversationRequest -> {

                updateConversationItems.add(delegateRequest(request, remoteSync, getSendConversationUpdateItem()))

                Log.d(TAG, "UpdateConversationRequest list count: " + updateConversationItems.size)

            }
            is SyncRequest.FetchConversationsRequest -> {

                // A conversation fetch waits only on change requests. sendAllPendingChangeRequests
                // returns false after re-dispatching any sync item or delete update, and this
                // request is then parked unsent.
                if (sendAllPendingChangeRequests(remoteSync)) {
                    fetchConversationsItems.add(delegateRequest(request, remoteSync, getSendFetchConversationsItem()))
                } else {
                    Log.d(TAG, "Sending FetchConversationsRequest item failed" +
                            " there are pending requests that have higher priority")
                    fetchConversationsItems.add(request)
                }

                Log.d(TAG, "FetchConversationsRequest list count: " + fetchConversationsItems.size)
            }
            is SyncRequest.FetchConversationsListRequest -> {

                // Both checks run even when the first fails, so change requests and the head of
                // the fetch queues are re-dispatched before this request is parked. Because
                // sendFetchRequests feeds a queued item back into sendRequest, this can recurse
                // through the fetch queues.
                val noPendingChanges = sendAllPendingChangeRequests(remoteSync)
                val noPendingFetches = sendFetchRequests(remoteSync)

                if (noPendingFetches && noPendingChanges) {
                    fetchConversationsListItems.add(delegateRequest(request, remoteSync, getSendFetchConversationsListItem()))
                } else {
                    Log.d(TAG, "Sending FetchConversationsListRequest item failed" +
                            " there are pending requests that have higher priority")
                    fetchConversationsListItems.add(request)
                }

                Log.d(TAG, "FetchConversationsRequest list count: " + fetchConversationsItems.size)

            }
            is SyncRequest.GetMessageCountRequest -> {

                // Same gate as the list fetch: change requests first, then one queued
                // conversation, list or message count fetch.
                val noPendingChanges = sendAllPendingChangeRequests(remoteSync)
                val noPendingFetches = sendFetchRequests(remoteSync)

                if (noPendingFetches && noPendingChanges) {
                    getMessageCountItems.add(delegateRequest(request, remoteSync, getSendGetMessagesCountListItem()))
                } else {
                    Log.d(TAG, "Sending GetMessageCountRequest item failed" +
                            " there are pending requests that have higher priority")
                    getMessageCountItems.add(request)
                }

                Log.d(TAG, "GetMessageCountRequest list count: " + getMessageCountItems.size)

            }
            is SyncRequest.FetchRangeRevisionRequest -> {

                val noPendingChanges = sendAllPendingChangeRequests(remoteSync)
                // sendFetchRequests never looks at fetchRangeItems, so an earlier range request
                // does not hold this one back.
                val noPendingFetches = sendFetchRequests(remoteSync)

                if (noPendingFetches && noPendingChanges) {
                    fetchRangeItems.add(delegateRequest(request, remoteSync, getSendFetchRangeItem()))
                } else {
                    Log.d(TAG, "Sending FetchRangeRevisionRequest item failed" +
                            " there are pending requests that have higher priority")
                    fetchRangeItems.add(request)
                }

                Log.d(TAG, "FetchRangeRevisionRequest list count: " + fetchRangeItems.size)
            }
        }

    }

    /**
     * Takes the first item of the first non-empty queue, checking conversations, then the
     * conversation list, then message count. It removes that item and passes it back through
     * sendRequest, which either sends it or parks it again at the end of its queue. Only one item
     * is handled per call; true means all three queues were empty.
     */
    private fun sendFetchRequests(remoteSync: RemoteSync): Boolean {


        if (fetchConversationsItems.isNotEmpty()){
            val item = fetchConversationsItems.first()
            fetchConversationsItems.remove(item)
            sendRequest(item, remoteSync)
            //return boolean after sending first found request
            return false
        } else if (fetchConversationsListItems.isNotEmpty()){
            val item = fetchConversationsListItems.first()
            fetchConversationsListItems.remove(item)
            sendRequest(item, remoteSync)
            return false
        } else if (getMessageCountItems.isNotEmpty()){
            val item = getMessageCountItems.first()
            getMessageCountItems.remove(item)
            sendRequest(item, remoteSync)
            return false
        }

        return true
    }

    /**
     * Works like sendFetchRequests for the range queue alone: returns true when it is empty,
     * otherwise removes the head and re-dispatches it.
     */
    private fun sendFetchRangeRevisionRequests(remoteSync: RemoteSync): Boolean {

        if (fetchRangeItems.isEmpty()){
            return true
        } else {
            val item = fetchRangeItems.first()
            fetchRangeItems.remove(item)
            sendRequest(item, remoteSync)
        }

        return false

    }

    /**
     * Re-dispatches every sync item and every update or conversation update flagged deleted, and
     * returns true only if none existed. Each item is removed before sendRequest re-adds it, so no
     * duplicate remains. Example: updateItems holding one deleted and one read-only update ends
     * with the read-only one first and the resent deleted one after it, and the result is false.
     * Non-deleted updates are left alone.
     */
    private fun sendAllPendingChangeRequests(remoteSync: RemoteSync): Boolean {
        var empty = true

        if (updateItems.isNotEmpty()) {

            val list = updateItems.filter { it.isDeleted }

            updateItems.removeAll(list)

            list.forEach {
                sendRequest(it, remoteSync)
            }

            if (list.isNotEmpty()) empty = false

        }

        if (updateConversationItems.isNotEmpty()) {

            val list = updateConversationItems.filter { it.isDeleted }

            updateConversationItems.removeAll(list)

            list.forEach {
                sendRequest(it, remoteSync)
            }

            if (list.isNotEmpty()) empty = false

        }

        if (syncItems.isNotEmpty()) {

            empty = false

            // Copying before clearing matters: sendRequest appends each item back to syncItems, so
            // iterating syncItems directly would modify the list being walked.
            val list = mutableListOf<SyncRequest.SyncItemRequest>()

            list.addAll(syncItems)

            syncItems.clear()

            list.forEach {
                sendRequest(it, remoteSync)
            }

        }

        return empty
    }

    /**
     * Updates the queues for a response or connection event, then forwards it to delegate; event
     * kinds not listed are ignored.
     */
    fun handleEvent(event: RemoteSyncEventHandler, sync: RemoteSync) {
        when (event) {
            is RemoteSyncEventHandler.OnConnectionState -> {

                delegate.onConnectionState(event)

                // Once connected, every queued sync item is re-dispatched so items parked while
                // offline get a request id. The other queues wait for their own triggers.
                if (sync.remoteSyncData.state == ERemoteSyncState.Connected) {
                    val list = mutableListOf<SyncRequest.SyncItemRequest>()

                    list.addAll(syncItems)
                    syncItems.clear()

                    list.forEach{ sendRequest(it, sync) }

                }
            }
            is RemoteSyncEventHandler.OnTimestampDelta -> {
                delegate.onTimestampDelta(event)
            }
            is RemoteSyncEventHandler.OnMessageCount -> {

                Log.d(TAG, "OnMessageCount response returned with request id: ${event.messageCountEvent.requestID}")

                // Response ids are matched against requestId, which delegateRequest set when the
                // request was sent.
                getMessageCountItems.removeAll {
                    it.requestId == event.messageCountEvent.requestID
                }

                Log.d(TAG, "GetMessageCountRequest list count: " + getMessageCountItems.size)

                delegate.onMessageCount(event)
            }
            is RemoteSyncEventHandler.OnConversationUpdated -> {

                Log.d(TAG, "OnConversationUpdated response returned with request id: ${event.conversationUpdatedEvent.requestID}")

                updateConversationItems.removeAll {
                    it.requestId == event.conversationUpdatedEvent.requestID
                }

                // A finished change may unblock the fetches, so at most one queued fetch is
                // dispatched here.
                sendAnyPendingFetchRequests(sync)

                Log.d(TAG, "UpdateConversationRequest list count: " + updateConversationItems.size)

                delegate.onConversationUpdate(event)
            }
            is RemoteSyncEventHandler.OnUpdateItemComplete -> {

                Log.d(TAG, "OnUpdateItemComplete response returned with request id: ${event.updateItemCompleteEvent.requestID}")

                updateItems.removeAll {
                    it.requestId == event.updateItemCompleteEvent.requestID
                }

                sendAnyPendingFetchRequests(sync)

                Log.d(TAG, "UpdateItemRequest list count: " + updateItems.size)

                delegate.onUpdateItemComplete(event)
            }
            is RemoteSyncEventHandler.OnUpdateItemsComplete -> {

                Log.d(TAG, "OnUpdateItemsComplete response returned with request id: ${event.updateItemsCompleteEvent.requestID}")
                // Unlike the single-item completion, this event does not try to send a waiting
                // fetch.
                updateItems.removeAll {
                    it.requestId == event.updateItemsCompleteEvent.requestID
                }

                delegate.onUpdateItemsComplete(event)
            }
            is RemoteSyncEventHandler.OnFetchRangeComplete -> {

                Log.d(TAG, "OnFetchRangeComplete response returned with request id: ${event.fetchRangeCompleteEvent.requestID}")

                fetchRangeItems.removeAll {
                    it.requestId == event.fetchRangeCompleteEvent.requestID
                }

                // Read, non-deleted updates are replayed after a range fetch, unless the response
                // marks the same server id as deleted.
                if(updateItems.isNotEmpty()) {
                    val toRemoteSync = updateItems.filter { !it.isDeleted && it.isRead }
                    val toDelete = event.fetchRangeCompleteEvent.itemsList.filter { it.itemDeleted }

                    if (toRemoteSync.isNotEmpty()){

                        toRemoteSync.forEach {
                            val messageFound = toDelete.firstOrNull { item-> item.serverID == it.serverId }
                            if (messageFound == null) {
                                sendRequest(it, sync)
                            }
                            // sendRequest has just appended the request again, so this remove
                            // drops one of the two entries and leaves it queued once. When the
                            // server item was deleted, the request is dropped altogether.
                            updateItems.remove(it)
                        }

                    }
                }

                Log.d(TAG, "FetchRangeRevisionRequest list count: " + fetchRangeItems.size)

                delegate.onFetchRangeComplete(event)
            }
            is RemoteSyncEventHandler.OnFetchConversationComplete -> {

                Log.d(TAG, "OnFetchConversationComplete response returned with request id: ${event.fetchConversationsCompleteEvent.requestID}")

                fetchConversationsListItems.removeAll {
                    it.requestId == event.fetchConversationsCompleteEvent.requestID
                }

                // Both conversation queues are cleaned with the same id because this one event
                // answers both kinds of conversation fetch.
                fetchConversationsItems.removeAll {
                    it.requestId == event.fetchConversationsCompleteEvent.requestID
                }

                Log.d(TAG, "FetchConversationsRequest list count: " + fetchConversationsItems.size)
                Log.d(TAG, "FetchConversationsListRequest list count: " + fetchConversationsListItems.size)

                delegate.onFetchConversationComplete(event)

            }
            is RemoteSyncEventHandler.OnNotificationUpdate -> {
                delegate.onNotificationUpdate(event)
            }
            is RemoteSyncEventHandler.OnSyncItemsComplete -> {

                Log.d(TAG, "OnSyncItemsComplete response returned with request id: ${event.syncItemsCompleteEvent.requestID}")
                syncItems.removeAll {
                    it.requestId == event.syncItemsCompleteEvent.requestID
                }

                // Fetches are kicked only when no update requests exist at all. Otherwise this
                // response is used to give waiting unsynced updates their server id.
                if (updateItems.isNotEmpty()){

                    val temporaryUpdateItemRequests = updateItems.filter { it.serverId == 0L || it.serverId == -1L }
                    if (temporaryUpdateItemRequests.isNotEmpty()){
                        event.syncItemsCompleteEvent.itemsList.forEach {

                            // Example: a pending update with clientId 12 and serverId 0, plus a
                            // response item with clientID 12 and serverID 500, yields a new update
                            // for 500. It keeps isRead and isDeleted from the pending update and
                            // takes itemState and callDuration from the response.
                            val temporaryUpdateItemRequest = temporaryUpdateItemRequests.firstOrNull{ request-> request.clientId == it.clientID}
                            if (temporaryUpdateItemRequest != null){
                                updateItems.remove(temporaryUpdateItemRequest)
                                sendRequest(SyncRequest.UpdateItemRequest(it.serverID, temporaryUpdateItemRequest.isRead, temporaryUpdateItemRequest.isDeleted, it.itemState, temporaryUpdateItemRequest.clientId,it.callDuration), sync)
                            }
                        }
                    }

                } else {
                    sendAnyPendingFetchRequests(sync)
                }

                Log.d(TAG, "SyncItemRequest list count: " + syncItems.size)

                delegate.onSyncItemsComplete(event)
            }
            is RemoteSyncEventHandler.OnSetAccounts -> {
                delegate.onSetAccounts(event)
            }
            is RemoteSyncEventHandler.OnError -> {
                delegate.onError(event)
            }
            is RemoteSyncEventHandler.OnItemsUpdated -> {
                delegate.onItemsUpdated(event)
            }
            else -> {}
        }
    }

    /**
     * Conversation-type fetches win over range fetches, and only one queued item is dispatched per
     * call. Nothing is sent while sync items or delete updates remain queued.
     */
    private fun sendAnyPendingFetchRequests(sync: RemoteSync) {

        if (shouldFetchConversations()) {

            sendFetchRequests(sync)

        } else if (shouldFetchRangeRevision()) {

            sendFetchRangeRevisionRequests(sync)

        }

    }

    // fetches wait until no sync items and no pending delete updates remain
    private fun shouldFetchConversations(): Boolean {
        // A list fetch and a message count request count here too, but shouldFetchRangeRevision
        // does not look at the message count queue.
        return (!fetchConversationsItems.isEmpty() ||
                fetchConversationsListItems.isNotEmpty() ||
                getMessageCountItems.isNotEmpty()) &&
                syncItems.isEmpty() &&
                !updateItems.any { it.isDeleted } &&
                !updateConversationItems.any { it.isDeleted }
    }

    /**
     * Range fetches wait on the same change requests as conversation fetches.
     */
    private fun shouldFetchRangeRevision(): Boolean {
        return !fetchRangeItems.isEmpty() &&
                syncItems.isEmpty() &&
                !updateItems.any { it.isDeleted } &&
                !updateConversationItems.any { it.isDeleted }
    }

    /**
     * Each source adds the stored list to its queue before clearing the stored copy, so nothing
     * leaves storage unless it is already in memory. The queues fill when each Single succeeds,
     * which may be after init returns.
     */
    fun init(context: Context, data: RemoteSyncData) : Disposable {
        Log.d(TAG, "SyncController init called for ${data.key}")

        val updateItemSource = RemoteSyncStorage.retrieveUpdateItemPendingList(context, data)
                .doOnSuccess {
                    Log.d(TAG, "List of: $it UpdateItemsRequest is returned from RemoteSyncStorage")
                    updateItems.addAll(it)
                }
                .doOnSuccess {
                    RemoteSyncStorage.removeAllUpdateItems(context, data)
                }
                .doOnError {
                    Log.d(TAG, "Error occurred while retrieving update items from storage. Error :$it")
                }

        val updateConversationItemSource = RemoteSyncStorage.retrieveUpdateConversationPendingList(context, data)
                .doOnSuccess {
                    Log.d(TAG, "List of: $it UpdateConversationRequest is returned from RemoteSyncStorage")
                    updateConversationItems.addAll(it)
                }
                .doOnSuccess {
                    RemoteSyncStorage.removeAllUpdateConversationItems(context, data)
                }
                .doOnError {
                    Log.d(TAG, "Error occurred while retrieving update conversation items from storage. Error :$it")
                }

        val syncItemSource = RemoteSyncStorage.retrieveRemoteSyncPendingList(context, data)
                .doOnSuccess {
                    Log.d(TAG, "List of: $it SyncItemRequest is returned from RemoteSyncStorage")
                    syncItems.addAll(it)
                }
                .doOnSuccess {
                    RemoteSyncStorage.removeAllSyncItems(context, data)
                }
                .doOnError {
                    Log.d(TAG, "Error occurred while retrieving sync items from storage. Error :$it")
                }

        // Single.merge emits each list separately, so the first consumer logs once per loaded
        // source. An error from one source ends the merge and cancels the sources still running.
        return Single.merge(updateItemSource, syncItemSource, updateConversationItemSource).subscribe(
                { Log.d(TAG, "Fetching data from remote sync storage and populating local fields completed") },
                { Log.d(TAG, "Error occurred while retrieving sync items from storage. Error :$it") })
    }

    /**
     * Only the three change queues are saved; fetch queues and their in-flight requests are
     * discarded. Saving must come before the clears below, since the same lists are handed to
     * storage.
     */
    fun dispose(context: Context, data: RemoteSyncData){
        Log.d(TAG, "SyncController dispose called for ${data.key}")
        Log.d(TAG, "Storing list of: ${syncItems.size} SyncItemRequest to storage")
        Log.d(TAG, "Storing list of: ${updateItems.size} UpdateItemRequest to storage")
        Log.d(TAG, "Storing list of: ${updateConversationItems.size} UpdateConversationRequest to storage")

        RemoteSyncStorage.saveSyncItemPendingList(context, data, syncItems)
        RemoteSyncStorage.saveUpdateItemPendingList(context, data, updateItems)
        RemoteSyncStorage.saveUpdateConversationPendingList(context, data, updateConversationItems)

        syncItems.clear()
        updateItems.clear()
        updateConversationItems.clear()

        fetchConversationsItems.clear()
        fetchConversationsListItems.clear()
        fetchRangeItems.clear()
        getMessageCountItems.clear()
    }

    /**
     * Each getSend function adapts one request kind to its RemoteSync call, and the returned Long
     * becomes the request id.
     */
    private fun getSendSyncItem() = { request: SyncRequest.SyncItemRequest, sConnection: RemoteSync ->
        sConnection.syncItem(request.item)
    }

    private fun getSendUpdateItem() = { request: SyncRequest.UpdateItemRequest, sConnection: RemoteSync ->
        sConnection.updateItem(request.serverId, request.clientId, request.isRead, request.isDeleted, request.state)
    }

    private fun getSendFetchRangeItem() = { request: SyncRequest.FetchRangeRevisionRequest, sConnection: RemoteSync ->
        sConnection.fetchRangeRevision(request.lowestRevision, request.highestRevision, request.listItemTypes, request.conversationID, request.accountSync, request.includeDeleted, request.numberOfMessages, request.offset, request.ascending)
    }

    private fun getSendConversationUpdateItem() = { request: SyncRequest.UpdateConversationRequest, sConnection: RemoteSync ->
        sConnection.updateConversation(request.accountSync, request.conversationID, request.hiClientCreatedTime, request.areItemsRead, request.isDeleted)
    }

    private fun getSendFetchConversationsItem() = { request: SyncRequest.FetchConversationsRequest, sConnection: RemoteSync ->
        sConnection.fetchConversations(request.lowestClientCreatedTime, request.highestClientCreatedTime, request.count, request.offset)
    }

    private fun getSendFetchConversationsListItem() = { request: SyncRequest.FetchConversationsListRequest, sConnection: RemoteSync ->
        sConnection.fetchConversations(request.list)
    }

    private fun getSendGetMessagesCountListItem() = { request: SyncRequest.GetMessageCountRequest, sConnection: RemoteSync ->
        sConnection.getMessageCount(request.accountSyncString, request.list)
    }

    /**
     * When not connected, the request comes back unchanged with whatever requestId it already had,
     * so callers still queue it for a later re-dispatch. When connected, a new id replaces any
     * earlier one, so a response to a previous send of the same request no longer matches.
     */
    private fun <T : SyncRequest> delegateRequest(req: T, remoteSync: RemoteSync, delegateFunc: (T, RemoteSync) -> (Long)): T {
        if (remoteSync.remoteSyncData.state == ERemoteSyncState.Connected) {
            req.requestId = delegateFunc(req, remoteSync)
            Log.d(TAG,"Sync item sent. Request id: ${req.requestId}")
        } else {
            Log.d(TAG,"Sync item failed to send. No connection.")
        }

        return req
    }

}
