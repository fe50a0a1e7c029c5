// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Remote-sync items, settings and the events handed to the handlers. */
public class Remotesync {
   public static class RemoteSyncSettings {
      public WebSocketSettings webSocketSettings;
      public List<String> accounts = new ArrayList<>();
      public ClientDeviceInfo clientDeviceInfo;
      private String password = "";

      public void setPassword(String value) {
         password = value;
      }
   }

   public static class ClientDeviceInfo {
      public String clientDeviceHash = "";
      public String clientDeviceName = "";
      public String clientDevicePlatform = "";
   }

   public static class RemoteSyncItem {
      public long serverID;
      public String clientID = "";
      public String account = "";
      public int source;
      public int itemType;
      public boolean itemRead;
      public boolean itemDeleted;
      public int state;
      public long clientTimestamp;
      public String to = "";
      public String from = "";
      public String content = "";
      public String contentType = "";
      public String uniqueID = "";
      public String conversationID = "";
      public RemoteSyncCallHistory callHistory;
   }

   public static class RemoteSyncCallHistory {
      public int callDuration;
      public int statusCode;
      public String remoteName = "";
      public String associatedUri = "";
      public String associatedNumber = "";
      public String primaryDeviceName = "";
      public String primaryDeviceHash = "";
   }

   public static class RemoteSyncItemUpdate {
      public boolean preexists;
      public long serverID;
      public String clientID = "";
      public boolean itemRead;
      public boolean itemDeleted;
      public int itemState;
      public int callDuration;
   }

   public static class RemoteSyncConversationThreadItem {
      public RemoteSyncItem latestMessage;
      public int unreadMessages;
   }

   public static class RemoteSyncEvents {
      public static class SetAccountsEvent {
         private final long requestID;

         public SetAccountsEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.SetAccountsEvent nano) {
            requestID = nano.requestID;
         }

         public long getRequestID() {
            return requestID;
         }
      }

      public static class NotificationUpdateEvent {
         private final long revision;
         private final List<RemoteSyncItem> itemsList;

         public NotificationUpdateEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.NotificationUpdateEvent nano) {
            revision = nano.revision;
            itemsList = Arrays.asList(nano.items);
         }

         public long getRevision() {
            return revision;
         }

         public int getItemsCount() {
            return itemsList.size();
         }

         public List<RemoteSyncItem> getItemsList() {
            return itemsList;
         }
      }

      public static class SyncItemsCompleteEvent {
         private final long requestID;
         private final long revision;
         private final List<RemoteSyncItemUpdate> itemsList;

         public SyncItemsCompleteEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent nano) {
            requestID = nano.requestID;
            revision = nano.revision;
            itemsList = Arrays.asList(nano.items);
         }

         public long getRequestID() {
            return requestID;
         }

         public long getRevision() {
            return revision;
         }

         public List<RemoteSyncItemUpdate> getItemsList() {
            return itemsList;
         }
      }

      public static class UpdateItemCompleteEvent {
         private final long requestID;
         private final long revision;
         private final RemoteSyncItemUpdate delta;

         public UpdateItemCompleteEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent nano) {
            requestID = nano.requestID;
            revision = nano.revision;
            delta = nano.delta;
         }

         public long getRequestID() {
            return requestID;
         }

         public long getRevision() {
            return revision;
         }

         public RemoteSyncItemUpdate getDelta() {
            return delta;
         }
      }

      public static class FetchRangeCompleteEvent {
         private final long requestID;
         private final int requestOffset;
         private final int itemsCount;
         private final List<RemoteSyncItem> itemsList;

         public FetchRangeCompleteEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent nano) {
            requestID = nano.requestID;
            requestOffset = nano.requestOffset;
            itemsCount = nano.items.length;
            itemsList = Arrays.asList(nano.items);
         }

         public long getRequestID() {
            return requestID;
         }

         public int getRequestOffset() {
            return requestOffset;
         }

         public int getItemsCount() {
            return itemsCount;
         }

         public List<RemoteSyncItem> getItemsList() {
            return itemsList;
         }
      }

      public static class FetchConversationsCompleteEvent {
         private final long requestID;
         private final int itemsCount;
         private final List<RemoteSyncConversationThreadItem> itemsList;

         public FetchConversationsCompleteEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent nano) {
            requestID = nano.requestID;
            itemsCount = nano.items.length;
            itemsList = Arrays.asList(nano.items);
         }

         public long getRequestID() {
            return requestID;
         }

         public int getItemsCount() {
            return itemsCount;
         }

         public List<RemoteSyncConversationThreadItem> getItemsList() {
            return itemsList;
         }
      }

      public static class MessageCountEvent {
         private final long requestID;

         public MessageCountEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.MessageCountEvent nano) {
            requestID = nano.requestID;
         }

         public long getRequestID() {
            return requestID;
         }
      }

      public static class ConversationUpdatedEvent {
         private final long requestID;
         private final String conversationID;
         private final boolean setItemsRead;
         private final boolean setItemsDeleted;

         public ConversationUpdatedEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ConversationUpdatedEvent nano) {
            requestID = nano.requestID;
            conversationID = nano.conversationID;
            setItemsRead = nano.setItemsRead;
            setItemsDeleted = nano.setItemsDeleted;
         }

         public long getRequestID() {
            return requestID;
         }

         public String getConversationID() {
            return conversationID;
         }

         public boolean getSetItemsRead() {
            return setItemsRead;
         }

         public boolean getSetItemsDeleted() {
            return setItemsDeleted;
         }
      }

      public static class OnErrorEvent {
         private final long requestID;
         private final int errorCode;
         private final String errorMessage;

         public OnErrorEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.OnErrorEvent nano) {
            requestID = nano.requestID;
            errorCode = nano.errorCode;
            errorMessage = nano.errorMessage;
         }

         public long getRequestID() {
            return requestID;
         }

         public int getErrorCode() {
            return errorCode;
         }

         public String getErrorMessage() {
            return errorMessage;
         }
      }

      public static class ConnectionStateEvent {
         private final int previousState;
         private final int currentState;

         public ConnectionStateEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ConnectionStateEvent nano) {
            previousState = nano.previousState;
            currentState = nano.currentState;
         }

         public int getPreviousState() {
            return previousState;
         }

         public int getCurrentState() {
            return currentState;
         }
      }

      public static class TimestampDeltaEvent {
         private final long timestampDelta;

         public TimestampDeltaEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.TimestampDeltaEvent nano) {
            timestampDelta = nano.timestampDelta;
         }

         public long getTimestampDelta() {
            return timestampDelta;
         }
      }

      public static class UpdateItemsCompleteEvent {
         private final long requestID;

         public UpdateItemsCompleteEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.UpdateItemsCompleteEvent nano) {
            requestID = nano.requestID;
         }

         public long getRequestID() {
            return requestID;
         }
      }

      public static class ItemsUpdatedEvent {
         private final boolean isRead;
         private final boolean isDeleted;
         private final List<Long> serverIDs = new ArrayList<>();

         public ItemsUpdatedEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ItemsUpdatedEvent nano) {
            isRead = nano.isRead;
            isDeleted = nano.isDeleted;
            for (long serverID : nano.serverIDs) {
               serverIDs.add(serverID);
            }
         }

         public boolean isRead() {
            return isRead;
         }

         public boolean isDeleted() {
            return isDeleted;
         }

         public List<Long> getServerIDs() {
            return serverIDs;
         }
      }
   }
}
