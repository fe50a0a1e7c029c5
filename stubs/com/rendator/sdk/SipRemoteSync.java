// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Remotesync;

import java.util.List;

/**
 * One remote-sync session. Each request returns its request id at once; the answer comes back as
 * an event to the session's handler.
 */
public class SipRemoteSync {
   /** The call-history type is kept in the low byte of an item's state, the feature bits above it. */
   private static final int TYPE_MASK = 0xFF;

   private final SipRemoteSyncApi api;
   private final int handle;

   SipRemoteSync(SipRemoteSyncApi api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public int handle() {
      return handle;
   }

   /** Sends a request and returns its id, or -1 when the phone is gone. */
   private long request(String op, Object... args) {
      Object id = api.send(op, handle, args).value;
      return id == null ? -1 : (Long) id;
   }

   public void ConfigureSettings(Remotesync.RemoteSyncSettings settings) {
      request("configure", settings);
   }

   public long Connect() {
      return request("connect");
   }

   public long Disconnect() {
      return request("disconnect");
   }

   public long setAccounts(List<String> accounts) {
      return request("setAccounts", accounts);
   }

   public long syncItem(Remotesync.RemoteSyncItem item) {
      return request("syncItems", java.util.Collections.singletonList(item));
   }

   public long syncItems(List<Remotesync.RemoteSyncItem> items) {
      return request("syncItems", items);
   }

   public long updateItem(long serverId, String clientId, boolean read, boolean deleted, int state) {
      return request("updateItem", serverId, clientId, read, deleted, state, -1);
   }

   public long updateItem(long serverId, String clientId, boolean read, boolean deleted, int state, int callDuration) {
      return request("updateItem", serverId, clientId, read, deleted, state, callDuration);
   }

   public long updateItems(List<String> accounts, List<Integer> itemTypes, List<String> conversationIds, List<Long> serverIds, boolean read, boolean deleted) {
      return request("updateItems", accounts, itemTypes, conversationIds, serverIds, read, deleted);
   }

   public long updateConversation(String account, String conversationID, long highestClientCreatedTime, boolean read, boolean deleted) {
      return request("updateConversation", account, conversationID, highestClientCreatedTime, read, deleted);
   }

   public long fetchConversations(long lowestClientCreatedTime, long highestClientCreatedTime, int count, int offset) {
      return request("fetchConversations", null, lowestClientCreatedTime, highestClientCreatedTime, count, offset);
   }

   public long fetchConversations(List<String> conversationIds) {
      return request("fetchConversations", conversationIds, 0L, Long.MAX_VALUE, Integer.MAX_VALUE, 0);
   }

   public long fetchRangeCreatedTime(long lowest, long highest, List<Integer> itemTypes, String conversationID, String account,
                                     boolean includeDeleted, int count, int offset, boolean ascending) {
      return request("fetchRange", false, lowest, highest, itemTypes, conversationID, account, includeDeleted, count, offset, ascending);
   }

   public long fetchRangeRevision(long lowest, long highest, List<Integer> itemTypes, String conversationID, String account,
                                  boolean includeDeleted, int count, int offset, boolean ascending) {
      return request("fetchRange", true, lowest, highest, itemTypes, conversationID, account, includeDeleted, count, offset, ascending);
   }

   public long getMessageCount(String account, List<Integer> itemTypes) {
      return request("messageCount", account, itemTypes);
   }

   public int GetCallHistoryTypeHelper(int state) {
      return state & TYPE_MASK;
   }

   public int SetCallHistoryTypeBitsHelper(int type, int state) {
      return (state & ~TYPE_MASK) | (type & TYPE_MASK);
   }

   public int SetCallFeatureUtilizationBitsHelper(int featureBits, int state) {
      return (state & TYPE_MASK) | (featureBits << 8);
   }
}
