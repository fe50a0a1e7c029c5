// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipRemoteSync;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents;

public interface SipRemoteSyncHandler {
   void onSetAccounts(SipRemoteSync remoteSync, RemoteSyncEvents.SetAccountsEvent event);

   void onNotificationUpdate(SipRemoteSync remoteSync, RemoteSyncEvents.NotificationUpdateEvent event);

   void onSyncItemsComplete(SipRemoteSync remoteSync, RemoteSyncEvents.SyncItemsCompleteEvent event);

   void onUpdateItemComplete(SipRemoteSync remoteSync, RemoteSyncEvents.UpdateItemCompleteEvent event);

   void onFetchRangeComplete(SipRemoteSync remoteSync, RemoteSyncEvents.FetchRangeCompleteEvent event);

   void onFetchConversationComplete(SipRemoteSync remoteSync, RemoteSyncEvents.FetchConversationsCompleteEvent event);

   void onMessageCount(SipRemoteSync remoteSync, RemoteSyncEvents.MessageCountEvent event);

   void onConversationUpdated(SipRemoteSync remoteSync, RemoteSyncEvents.ConversationUpdatedEvent event);

   void onError(SipRemoteSync remoteSync, RemoteSyncEvents.OnErrorEvent event);

   void onConnectionState(SipRemoteSync remoteSync, RemoteSyncEvents.ConnectionStateEvent event);

   void onTimestampDelta(SipRemoteSync remoteSync, RemoteSyncEvents.TimestampDeltaEvent event);

   void onUpdateItemsComplete(SipRemoteSync remoteSync, RemoteSyncEvents.UpdateItemsCompleteEvent event);

   void onItemsUpdated(SipRemoteSync remoteSync, RemoteSyncEvents.ItemsUpdatedEvent event);

   class SipRemoteSyncAdapter implements SipRemoteSyncHandler {
      @Override public void onSetAccounts(SipRemoteSync remoteSync, RemoteSyncEvents.SetAccountsEvent event) {}

      @Override public void onNotificationUpdate(SipRemoteSync remoteSync, RemoteSyncEvents.NotificationUpdateEvent event) {}

      @Override public void onSyncItemsComplete(SipRemoteSync remoteSync, RemoteSyncEvents.SyncItemsCompleteEvent event) {}

      @Override public void onUpdateItemComplete(SipRemoteSync remoteSync, RemoteSyncEvents.UpdateItemCompleteEvent event) {}

      @Override public void onFetchRangeComplete(SipRemoteSync remoteSync, RemoteSyncEvents.FetchRangeCompleteEvent event) {}

      @Override public void onFetchConversationComplete(SipRemoteSync remoteSync, RemoteSyncEvents.FetchConversationsCompleteEvent event) {}

      @Override public void onMessageCount(SipRemoteSync remoteSync, RemoteSyncEvents.MessageCountEvent event) {}

      @Override public void onConversationUpdated(SipRemoteSync remoteSync, RemoteSyncEvents.ConversationUpdatedEvent event) {}

      @Override public void onError(SipRemoteSync remoteSync, RemoteSyncEvents.OnErrorEvent event) {}

      @Override public void onConnectionState(SipRemoteSync remoteSync, RemoteSyncEvents.ConnectionStateEvent event) {}

      @Override public void onTimestampDelta(SipRemoteSync remoteSync, RemoteSyncEvents.TimestampDeltaEvent event) {}

      @Override public void onUpdateItemsComplete(SipRemoteSync remoteSync, RemoteSyncEvents.UpdateItemsCompleteEvent event) {}

      @Override public void onItemsUpdated(SipRemoteSync remoteSync, RemoteSyncEvents.ItemsUpdatedEvent event) {}
   }
}
