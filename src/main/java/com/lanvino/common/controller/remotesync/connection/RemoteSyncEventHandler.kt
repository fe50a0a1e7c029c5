package com.lanvino.common.controller.remotesync.connection

import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync

/**
 * Sealed, so every event type is one of the nested classes below and a `when` over this type can
 * be exhaustive without an `else` branch. Each event keeps the SipRemoteSync instance that issued
 * it, so a handler can tell apart events from separate instances.
 */
sealed class RemoteSyncEventHandler(val sipRemoteSync: SipRemoteSync) {
    /**
    * Handles connection state events sent by the remote.
    *
    * @param sipRemoteSync: the [SipRemoteSync] instance from which the event was issued.
    * @param connectionStateEvent: Data inside notification.
    */
    class OnConnectionState(
            sipRemoteSync: SipRemoteSync,
            val connectionStateEvent: Remotesync.RemoteSyncEvents.ConnectionStateEvent
    ) : RemoteSyncEventHandler(sipRemoteSync)


    /**
    * Handles error events sent by the remote.
    *
    * @param sipRemoteSync: the [SipRemoteSync] instance from which the event was issued.
    * @param onErrorEvent: Data inside notification.
    */
    class OnError(
            sipRemoteSync: SipRemoteSync,
            val onErrorEvent: Remotesync.RemoteSyncEvents.OnErrorEvent
    ) : RemoteSyncEventHandler(sipRemoteSync)

    /**
     * Handles accounts config events sent by the remote.
     *
     * @param sipRemoteSync: the [SipRemoteSync] instance from which the event was issued.
     * @param setAccountsEvent: Data inside notification.
     */
    class OnSetAccounts(
            sipRemoteSync: SipRemoteSync,
            val setAccountsEvent: Remotesync.RemoteSyncEvents.SetAccountsEvent
    ) : RemoteSyncEventHandler(sipRemoteSync)

    /**
     * Handles sync items complete events sent by the remote.
     *
     * @param sipRemoteSync: the [SipRemoteSync] instance from which the event was issued.
     * @param syncItemsCompleteEvent: Data inside notification.
     */
    class OnSyncItemsComplete(
            sipRemoteSync: SipRemoteSync,
            val syncItemsCompleteEvent: Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent
    ) : RemoteSyncEventHandler(sipRemoteSync)

    /**
     * Handles notification update events sent by the remote.
     *
     * @param sipRemoteSync: the [SipRemoteSync] instance from which the event was issued.
     * @param notificationUpdateEvent: Data inside notification.
     */
    class OnNotificationUpdate(
            sipRemoteSync: SipRemoteSync,
            val notificationUpdateEvent: Remotesync.RemoteSyncEvents.NotificationUpdateEvent
    ) : RemoteSyncEventHandler(sipRemoteSync)

    /**
     * Wraps a FetchConversationsCompleteEvent. The class name is singular while the event type and
     * property are plural.
     */
    class OnFetchConversationComplete(
            sipRemoteSync: SipRemoteSync,
            val fetchConversationsCompleteEvent: Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent
    ): RemoteSyncEventHandler(sipRemoteSync)

    /**
     * Wraps a FetchRangeCompleteEvent issued by the given SipRemoteSync instance.
     */
    class OnFetchRangeComplete(
            sipRemoteSync: SipRemoteSync,
            val fetchRangeCompleteEvent: Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent
    ): RemoteSyncEventHandler(sipRemoteSync)
    /**
     * Wraps an UpdateItemCompleteEvent. This is distinct from OnUpdateItemsComplete, which carries
     * the plural UpdateItemsCompleteEvent, so the two must not be merged.
     */
    class OnUpdateItemComplete(
            sipRemoteSync: SipRemoteSync,
            val updateItemCompleteEvent: Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent
    ): RemoteSyncEventHandler(sipRemoteSync)
    /**
     * Wraps an UpdateItemsCompleteEvent, the plural counterpart of OnUpdateItemComplete.
     */
    class OnUpdateItemsComplete(
            sipRemoteSync: SipRemoteSync,
            val updateItemsCompleteEvent: Remotesync.RemoteSyncEvents.UpdateItemsCompleteEvent
    ): RemoteSyncEventHandler(sipRemoteSync)
    /**
     * Wraps a ConversationUpdatedEvent issued by the given SipRemoteSync instance.
     */
    class OnConversationUpdated(
            sipRemoteSync: SipRemoteSync,
            val conversationUpdatedEvent: Remotesync.RemoteSyncEvents.ConversationUpdatedEvent
    ): RemoteSyncEventHandler(sipRemoteSync)
    /**
     * Wraps a MessageCountEvent issued by the given SipRemoteSync instance.
     */
    class OnMessageCount(
            sipRemoteSync: SipRemoteSync,
            val messageCountEvent: Remotesync.RemoteSyncEvents.MessageCountEvent
    ): RemoteSyncEventHandler(sipRemoteSync)
    /**
     * Wraps a TimestampDeltaEvent issued by the given SipRemoteSync instance.
     */
    class OnTimestampDelta(
            sipRemoteSync: SipRemoteSync,
            val timestampDeltaEvent: Remotesync.RemoteSyncEvents.TimestampDeltaEvent
    ): RemoteSyncEventHandler(sipRemoteSync)
    /**
     * Wraps an ItemsUpdatedEvent issued by the given SipRemoteSync instance.
     */
    class OnItemsUpdated(
            sipRemoteSync: SipRemoteSync,
            val itemsUpdatedEvent: Remotesync.RemoteSyncEvents.ItemsUpdatedEvent
    ): RemoteSyncEventHandler(sipRemoteSync)
}
