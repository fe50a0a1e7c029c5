/*
 * Routes remote-sync events from the native SDK to the handler registered for the session they
 * belong to. dispatch finds the SipRemoteSyncApi for the event's phone handle and the
 * SipRemoteSync object for its session handle. It then checks each optional event field, wraps
 * every one that is present in its pb event type and calls the matching handler method.
 */
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents;
import com.rendator.sdk.pb.nano.Remotesync;

public class SipRemoteSyncDispatcher implements HandlerDispatcher.ModuleDispatcher {
   @Override
   public void dispatch(Message.Events events) {
      // Events without a remote-sync part are ignored, which lets this dispatcher share the Events
      // stream with other modules.
      if(events.remoteSync != null) {
         Remotesync.RemoteSyncEvents remoteSyncEvents = events.remoteSync;
         // The API and session object are resolved once and shared by every callback fired below
         // for this batch.
         SipRemoteSyncApi remoteSyncApi = SipRemoteSyncApi.get(SipPhone.find(remoteSyncEvents.phoneHandle));
         SipRemoteSync sipRemoteSync = remoteSyncApi.getRemoteSync(remoteSyncEvents.sessionHandle);

         // Each check is independent rather than else-if, so one Events message with several
         // fields set calls several handler methods, in the order written here.
         if (remoteSyncEvents.setAccounts != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onSetAccounts(sipRemoteSync, new RemoteSyncEvents.SetAccountsEvent(remoteSyncEvents.setAccounts));
         }

         if (remoteSyncEvents.notificationUpdate != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onNotificationUpdate(sipRemoteSync, new RemoteSyncEvents.NotificationUpdateEvent(remoteSyncEvents.notificationUpdate));
         }

         if (remoteSyncEvents.syncItemsComplete != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onSyncItemsComplete(sipRemoteSync, new RemoteSyncEvents.SyncItemsCompleteEvent(remoteSyncEvents.syncItemsComplete));
         }

         if (remoteSyncEvents.updateItemComplete != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onUpdateItemComplete(sipRemoteSync, new RemoteSyncEvents.UpdateItemCompleteEvent(remoteSyncEvents.updateItemComplete));
         }

         if (remoteSyncEvents.fetchRangeComplete != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onFetchRangeComplete(sipRemoteSync, new RemoteSyncEvents.FetchRangeCompleteEvent(remoteSyncEvents.fetchRangeComplete));
         }

         if (remoteSyncEvents.fetchConversationsComplete != null) {
           // The handler method name is singular even though the event field and wrapper type are
           // plural.
           remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onFetchConversationComplete(sipRemoteSync, new RemoteSyncEvents.FetchConversationsCompleteEvent(remoteSyncEvents.fetchConversationsComplete));
         }

         if (remoteSyncEvents.messageCount != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onMessageCount(sipRemoteSync, new RemoteSyncEvents.MessageCountEvent(remoteSyncEvents.messageCount));
         }

         if (remoteSyncEvents.conversationUpdated != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onConversationUpdated(sipRemoteSync, new RemoteSyncEvents.ConversationUpdatedEvent(remoteSyncEvents.conversationUpdated));
         }

         if (remoteSyncEvents.onError != null) {
            // Errors use the same path as the other events rather than being thrown, so a handler
            // must implement onError to see them.
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onError(sipRemoteSync, new RemoteSyncEvents.OnErrorEvent(remoteSyncEvents.onError));
         }

         if (remoteSyncEvents.connectionState != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onConnectionState(sipRemoteSync, new RemoteSyncEvents.ConnectionStateEvent(remoteSyncEvents.connectionState));
         }

         if (remoteSyncEvents.timestampDelta != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onTimestampDelta(sipRemoteSync, new RemoteSyncEvents.TimestampDeltaEvent(remoteSyncEvents.timestampDelta));
         }

         if (remoteSyncEvents.updateItemsComplete != null) {
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onUpdateItemsComplete(sipRemoteSync, new RemoteSyncEvents.UpdateItemsCompleteEvent(remoteSyncEvents.updateItemsComplete));
         }

         if (remoteSyncEvents.itemsUpdated != null) {
            // The handler is looked up again for each present event, not cached, so each callback
            // goes to whatever handler the session has at that point.
            remoteSyncApi.getHandler(remoteSyncEvents.sessionHandle).onItemsUpdated(sipRemoteSync, new RemoteSyncEvents.ItemsUpdatedEvent(remoteSyncEvents.itemsUpdated));
         }
      }
   }
}
