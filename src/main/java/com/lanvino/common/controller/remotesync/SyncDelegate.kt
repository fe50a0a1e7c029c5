/*
 * Callback contract for remote sync events, with one method per RemoteSyncEventHandler event type,
 * each receiving that event object. An implementer must handle all thirteen, covering connection
 * state, errors, sync and update completion, fetch results, message counts, notifications,
 * timestamp deltas and account setup.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler

interface SyncDelegate {

    fun onConnectionState(event: RemoteSyncEventHandler.OnConnectionState)

    fun onError(event: RemoteSyncEventHandler.OnError)

    fun onSyncItemsComplete(event: RemoteSyncEventHandler.OnSyncItemsComplete)

    fun onItemsUpdated(event: RemoteSyncEventHandler.OnItemsUpdated)

    fun onNotificationUpdate(event: RemoteSyncEventHandler.OnNotificationUpdate)

    fun onTimestampDelta(event: RemoteSyncEventHandler.OnTimestampDelta)

    fun onUpdateItemComplete(event: RemoteSyncEventHandler.OnUpdateItemComplete)

    fun onUpdateItemsComplete(event: RemoteSyncEventHandler.OnUpdateItemsComplete)

    fun onFetchRangeComplete(event: RemoteSyncEventHandler.OnFetchRangeComplete)

    fun onFetchConversationComplete(event: RemoteSyncEventHandler.OnFetchConversationComplete)

    fun onMessageCount(event: RemoteSyncEventHandler.OnMessageCount)

    fun onConversationUpdate(event: RemoteSyncEventHandler.OnConversationUpdated)

    fun onSetAccounts(event: RemoteSyncEventHandler.OnSetAccounts)

}
