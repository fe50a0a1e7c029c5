// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb.nano;

import com.rendator.sdk.pb.Remotesync.RemoteSyncConversationThreadItem;
import com.rendator.sdk.pb.Remotesync.RemoteSyncItem;
import com.rendator.sdk.pb.Remotesync.RemoteSyncItemUpdate;

/** The remote-sync events as the stack reports them: one batch names its phone and session. */
public class Remotesync {
   public static class RemoteSyncEvents {
      public int phoneHandle;
      public int sessionHandle;
      public SetAccountsEvent setAccounts;
      public NotificationUpdateEvent notificationUpdate;
      public SyncItemsCompleteEvent syncItemsComplete;
      public UpdateItemCompleteEvent updateItemComplete;
      public FetchRangeCompleteEvent fetchRangeComplete;
      public FetchConversationsCompleteEvent fetchConversationsComplete;
      public MessageCountEvent messageCount;
      public ConversationUpdatedEvent conversationUpdated;
      public OnErrorEvent onError;
      public ConnectionStateEvent connectionState;
      public TimestampDeltaEvent timestampDelta;
      public UpdateItemsCompleteEvent updateItemsComplete;
      public ItemsUpdatedEvent itemsUpdated;

      public static class SetAccountsEvent {
         public long requestID;
      }

      public static class NotificationUpdateEvent {
         public long revision;
         public RemoteSyncItem[] items = new RemoteSyncItem[0];
      }

      public static class SyncItemsCompleteEvent {
         public long requestID;
         public long revision;
         public RemoteSyncItemUpdate[] items = new RemoteSyncItemUpdate[0];
      }

      public static class UpdateItemCompleteEvent {
         public long requestID;
         public long revision;
         public RemoteSyncItemUpdate delta;
      }

      public static class FetchRangeCompleteEvent {
         public long requestID;
         public int requestOffset;
         public RemoteSyncItem[] items = new RemoteSyncItem[0];
      }

      public static class FetchConversationsCompleteEvent {
         public long requestID;
         public RemoteSyncConversationThreadItem[] items = new RemoteSyncConversationThreadItem[0];
      }

      public static class MessageCountEvent {
         public long requestID;
         public int unread;
         public int total;
      }

      public static class ConversationUpdatedEvent {
         public long requestID;
         public String conversationID = "";
         public boolean setItemsRead;
         public boolean setItemsDeleted;
      }

      public static class OnErrorEvent {
         public long requestID;
         public int errorCode;
         public String errorMessage = "";
      }

      public static class ConnectionStateEvent {
         public int previousState;
         public int currentState;
      }

      public static class TimestampDeltaEvent {
         public long timestampDelta;
      }

      public static class UpdateItemsCompleteEvent {
         public long requestID;
      }

      public static class ItemsUpdatedEvent {
         public boolean isRead;
         public boolean isDeleted;
         public long[] serverIDs = new long[0];
      }
   }
}
