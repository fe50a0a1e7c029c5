// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Bievents;
import com.rendator.sdk.pb.CloudConnector;
import com.rendator.sdk.pb.Genbandsopi;
import com.rendator.sdk.pb.Ldap;
import com.rendator.sdk.pb.Licensing;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Phone;
import com.rendator.sdk.pb.PushNotification;
import com.rendator.sdk.pb.Remotesync;
import com.rendator.sdk.pb.VccsAccount;
import com.rendator.sdk.pb.VccsConference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The services the in-process stack stands in for: remote sync storage, the licence server (which
 * refuses every licence), business-intelligence collection, the address-book service, the LDAP
 * directory, the cloud connector with its push and XMPP agent services, and collaboration conferences.
 */
final class StackServices {
   static final int UNKNOWN_OBJECT = Integer.MIN_VALUE + 1;

   private final Stack stack;

   StackServices(Stack stack) {
      this.stack = stack;
   }

   void handle(Message.Api api, Message.Result result) {
      switch (api.module) {
         case SipRemoteSyncApi.MODULE: remoteSync(api, result); break;
         case CpLicensingApi.MODULE: licensing(api, result); break;
         case CpBIEventsApi.MODULE: biEvents(api, result); break;
         case SipGenbandSopiApi.MODULE: addressBook(api, result); break;
         case SipLdapApi.MODULE: ldap(api, result); break;
         case CpCloudConnectorApi.MODULE: cloud(api, result); break;
         case XmppPushNotificationApi.MODULE: pushNotification(api, result); break;
         case CpXmppAgentApi.MODULE: xmppAgent(api, result); break;
         case SipVccsAccountApi.MODULE: vccsAccount(api, result); break;
         case SipVccsConferenceApi.MODULE: vccsConference(api, result); break;
         default: break;
      }
   }

   void clear() {
      sessions.clear();
      items.clear();
      ldapClients.clear();
      addressBooks.clear();
      connectors.clear();
      vccsAccounts.clear();
      vccsConferences.clear();
   }

   // ---- remote sync: one server store per phone, shared by its sessions ----

   private static final int SYNC_DISCONNECTED = 0;
   private static final int SYNC_CONNECTING = 1;
   private static final int SYNC_CONNECTED = 2;
   private static final int SYNC_FAILED = 3;

   private static final class SyncSession {
      Remotesync.RemoteSyncSettings settings;
      List<String> accounts = new ArrayList<>();
      int state = SYNC_DISCONNECTED;
   }

   private final Map<Integer, SyncSession> sessions = new HashMap<>();
   private final Map<Long, Remotesync.RemoteSyncItem> items = new LinkedHashMap<>();
   private long revision;
   private long nextServerId = 1;
   private long nextRequest = 1;

   @SuppressWarnings("unchecked")
   private void remoteSync(Message.Api api, Message.Result result) {
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
         sessions.put(result.handle, new SyncSession());
         return;
      }
      SyncSession session = sessions.get(api.handle);
      long request = nextRequest++;
      result.value = request;
      if (session == null) {
         return;
      }
      com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents events = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents();
      events.phoneHandle = stack.phone().handle();
      events.sessionHandle = api.handle;
      switch (api.op) {
         case "configure":
            session.settings = (Remotesync.RemoteSyncSettings) api.args[0];
            session.accounts = new ArrayList<>(session.settings.accounts);
            return;
         case "connect": {
            // A session with no server to reach fails; one with a server connects, and the
            // server's clock is this one, so the delta is zero.
            boolean server = session.settings != null && session.settings.webSocketSettings != null
                  && !session.settings.webSocketSettings.webSocketURL.isEmpty();
            syncState(api.handle, session, SYNC_CONNECTING);
            syncState(api.handle, session, server ? SYNC_CONNECTED : SYNC_FAILED);
            if (server) {
               events.timestampDelta = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.TimestampDeltaEvent();
            }
            break;
         }
         case "disconnect":
            syncState(api.handle, session, SYNC_DISCONNECTED);
            return;
         case "setAccounts":
            session.accounts = new ArrayList<>((List<String>) api.args[0]);
            events.setAccounts = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.SetAccountsEvent();
            events.setAccounts.requestID = request;
            break;
         default:
            if (session.state != SYNC_CONNECTED) {
               events.onError = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.OnErrorEvent();
               events.onError.requestID = request;
               events.onError.errorCode = 1;
               events.onError.errorMessage = "Not connected";
               break;
            }
            syncRequest(api, request, events);
            break;
      }
      stack.post(events);
   }

   private void syncState(int handle, SyncSession session, int state) {
      com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents events = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents();
      events.sessionHandle = handle;
      events.phoneHandle = stack.phone().handle();
      events.connectionState = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ConnectionStateEvent();
      events.connectionState.previousState = session.state;
      events.connectionState.currentState = state;
      session.state = state;
      stack.post(events);
   }

   @SuppressWarnings("unchecked")
   private void syncRequest(Message.Api api, long request, com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents events) {
      switch (api.op) {
         case "syncItems": {
            List<Remotesync.RemoteSyncItemUpdate> updates = new ArrayList<>();
            revision++;
            for (Remotesync.RemoteSyncItem item : (List<Remotesync.RemoteSyncItem>) api.args[0]) {
               Remotesync.RemoteSyncItem stored = findByClientId(item.clientID);
               Remotesync.RemoteSyncItemUpdate update = new Remotesync.RemoteSyncItemUpdate();
               update.preexists = stored != null;
               if (stored == null) {
                  item.serverID = nextServerId++;
                  items.put(item.serverID, item);
                  stored = item;
               }
               update.serverID = stored.serverID;
               update.clientID = stored.clientID;
               update.itemRead = stored.itemRead;
               update.itemDeleted = stored.itemDeleted;
               update.itemState = stored.state;
               update.callDuration = stored.callHistory == null ? 0 : stored.callHistory.callDuration;
               updates.add(update);
            }
            events.syncItemsComplete = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent();
            events.syncItemsComplete.requestID = request;
            events.syncItemsComplete.revision = revision;
            events.syncItemsComplete.items = updates.toArray(new Remotesync.RemoteSyncItemUpdate[0]);
            break;
         }
         case "updateItem": {
            Remotesync.RemoteSyncItem item = items.get((Long) api.args[0]);
            if (item == null) {
               item = findByClientId((String) api.args[1]);
            }
            if (item == null) {
               events.onError = error(request, 404, "No such item");
               break;
            }
            revision++;
            item.itemRead = (Boolean) api.args[2];
            item.itemDeleted = (Boolean) api.args[3];
            item.state = (Integer) api.args[4];
            int duration = (Integer) api.args[5];
            if (duration >= 0 && item.callHistory != null) {
               item.callHistory.callDuration = duration;
            }
            Remotesync.RemoteSyncItemUpdate delta = new Remotesync.RemoteSyncItemUpdate();
            delta.preexists = true;
            delta.serverID = item.serverID;
            delta.clientID = item.clientID;
            delta.itemRead = item.itemRead;
            delta.itemDeleted = item.itemDeleted;
            delta.itemState = item.state;
            delta.callDuration = item.callHistory == null ? 0 : item.callHistory.callDuration;
            events.updateItemComplete = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent();
            events.updateItemComplete.requestID = request;
            events.updateItemComplete.revision = revision;
            events.updateItemComplete.delta = delta;
            break;
         }
         case "updateItems": {
            List<String> accounts = (List<String>) api.args[0];
            List<Integer> types = (List<Integer>) api.args[1];
            List<String> conversations = (List<String>) api.args[2];
            List<Long> serverIds = (List<Long>) api.args[3];
            boolean read = (Boolean) api.args[4];
            boolean deleted = (Boolean) api.args[5];
            List<Long> changed = new ArrayList<>();
            for (Remotesync.RemoteSyncItem item : items.values()) {
               if ((accounts.isEmpty() || accounts.contains(item.account)) && (types.isEmpty() || types.contains(item.itemType))
                     && (conversations.isEmpty() || conversations.contains(item.conversationID)) && (serverIds.isEmpty() || serverIds.contains(item.serverID))) {
                  item.itemRead |= read;
                  item.itemDeleted |= deleted;
                  changed.add(item.serverID);
               }
            }
            revision++;
            events.updateItemsComplete = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.UpdateItemsCompleteEvent();
            events.updateItemsComplete.requestID = request;
            events.itemsUpdated = itemsUpdated(changed, read, deleted);
            break;
         }
         case "updateConversation": {
            String account = (String) api.args[0];
            String conversation = (String) api.args[1];
            long highest = (Long) api.args[2];
            boolean read = (Boolean) api.args[3];
            boolean deleted = (Boolean) api.args[4];
            for (Remotesync.RemoteSyncItem item : items.values()) {
               if (item.account.equals(account) && item.conversationID.equals(conversation) && (highest == 0 || item.clientTimestamp <= highest)) {
                  item.itemRead |= read;
                  item.itemDeleted |= deleted;
               }
            }
            revision++;
            events.conversationUpdated = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ConversationUpdatedEvent();
            events.conversationUpdated.requestID = request;
            events.conversationUpdated.conversationID = conversation;
            events.conversationUpdated.setItemsRead = read;
            events.conversationUpdated.setItemsDeleted = deleted;
            break;
         }
         case "fetchRange":
            events.fetchRangeComplete = fetchRange(api, request);
            break;
         case "fetchConversations":
            events.fetchConversationsComplete = fetchConversations(api, request);
            break;
         case "messageCount": {
            String account = (String) api.args[0];
            List<Integer> types = (List<Integer>) api.args[1];
            events.messageCount = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.MessageCountEvent();
            events.messageCount.requestID = request;
            for (Remotesync.RemoteSyncItem item : items.values()) {
               if (item.account.equals(account) && (types.isEmpty() || types.contains(item.itemType)) && !item.itemDeleted) {
                  events.messageCount.total++;
                  events.messageCount.unread += item.itemRead ? 0 : 1;
               }
            }
            break;
         }
         default:
            break;
      }
   }

   private Remotesync.RemoteSyncItem findByClientId(String clientId) {
      for (Remotesync.RemoteSyncItem item : items.values()) {
         if (!clientId.isEmpty() && item.clientID.equals(clientId)) {
            return item;
         }
      }
      return null;
   }

   private static com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.OnErrorEvent error(long request, int code, String message) {
      com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.OnErrorEvent error = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.OnErrorEvent();
      error.requestID = request;
      error.errorCode = code;
      error.errorMessage = message;
      return error;
   }

   private static com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ItemsUpdatedEvent itemsUpdated(List<Long> serverIds, boolean read, boolean deleted) {
      com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ItemsUpdatedEvent event = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ItemsUpdatedEvent();
      event.isRead = read;
      event.isDeleted = deleted;
      event.serverIDs = new long[serverIds.size()];
      for (int i = 0; i < serverIds.size(); i++) {
         event.serverIDs[i] = serverIds.get(i);
      }
      return event;
   }

   @SuppressWarnings("unchecked")
   private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent fetchRange(Message.Api api, long request) {
      boolean byRevision = (Boolean) api.args[0];
      long lowest = (Long) api.args[1];
      long highest = (Long) api.args[2];
      List<Integer> types = (List<Integer>) api.args[3];
      String conversation = (String) api.args[4];
      String account = (String) api.args[5];
      boolean includeDeleted = (Boolean) api.args[6];
      int count = (Integer) api.args[7];
      int offset = (Integer) api.args[8];
      boolean ascending = (Boolean) api.args[9];
      List<Remotesync.RemoteSyncItem> found = new ArrayList<>();
      for (Remotesync.RemoteSyncItem item : items.values()) {
         // Items are stored in the order they were synced, so the server id stands for the revision.
         long key = byRevision ? item.serverID : item.clientTimestamp;
         if ((highest == 0 || key <= highest) && key >= lowest && (types.isEmpty() || types.contains(item.itemType))
               && (conversation.isEmpty() || conversation.equals(item.conversationID)) && (account.isEmpty() || account.equals(item.account))
               && (includeDeleted || !item.itemDeleted)) {
            found.add(item);
         }
      }
      Collections.sort(found, (a, b) -> Long.compare(a.clientTimestamp, b.clientTimestamp) * (ascending ? 1 : -1));
      com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent event = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent();
      event.requestID = request;
      event.requestOffset = offset;
      event.items = page(found, count, offset).toArray(new Remotesync.RemoteSyncItem[0]);
      return event;
   }

   @SuppressWarnings("unchecked")
   private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent fetchConversations(Message.Api api, long request) {
      List<String> wanted = (List<String>) api.args[0];
      long lowest = (Long) api.args[1];
      long highest = (Long) api.args[2];
      Map<String, Remotesync.RemoteSyncConversationThreadItem> threads = new LinkedHashMap<>();
      for (Remotesync.RemoteSyncItem item : items.values()) {
         if (item.itemDeleted || (wanted != null && !wanted.contains(item.conversationID))
               || item.clientTimestamp < lowest || (highest != 0 && item.clientTimestamp > highest)) {
            continue;
         }
         Remotesync.RemoteSyncConversationThreadItem thread = threads.get(item.conversationID);
         if (thread == null) {
            thread = new Remotesync.RemoteSyncConversationThreadItem();
            threads.put(item.conversationID, thread);
         }
         if (thread.latestMessage == null || item.clientTimestamp >= thread.latestMessage.clientTimestamp) {
            thread.latestMessage = item;
         }
         thread.unreadMessages += item.itemRead ? 0 : 1;
      }
      com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent event = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent();
      event.requestID = request;
      event.items = page(new ArrayList<>(threads.values()), (Integer) api.args[3], (Integer) api.args[4])
            .toArray(new Remotesync.RemoteSyncConversationThreadItem[0]);
      return event;
   }

   private static <T> List<T> page(List<T> list, int count, int offset) {
      int from = Math.min(Math.max(offset, 0), list.size());
      int to = count <= 0 ? list.size() : Math.min(list.size(), from + count);
      return new ArrayList<>(list.subList(from, to));
   }

   // ---- licensing: the licence server refuses every licence ----

   private void licensing(Message.Api api, Message.Result result) {
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
      } else if ("validate".equals(api.op)) {
         // Status 1: the licence server does not grant the licence. Nothing makes it grant one.
         stack.post(CpLicensingApi.MODULE, api.handle, new Licensing.LicensingEvents.ValidateLicensesFailureEvent(403, 1));
         stack.post(SipPhone.MODULE, 0, new Phone.PhoneEvents.PhoneLicensingErrorEvent("The licence server refused the licence"));
      }
   }

   // ---- business-intelligence events: the collector takes every event it is sent ----

   private final Map<Integer, String> biCollectors = new HashMap<>();

   private void biEvents(Message.Api api, Message.Result result) {
      switch (api.op) {
         case "create":
            result.handle = stack.newHandle();
            break;
         case "enable":
            if ((Boolean) api.args[0] && !biCollectors.containsKey(api.handle)) {
               biCollectors.put(api.handle, UUID.randomUUID().toString());
               stack.post(CpBIEventsApi.MODULE, api.handle, new Bievents.onServerInfoEvent(biCollectors.get(api.handle)));
            } else if (!(Boolean) api.args[0]) {
               biCollectors.remove(api.handle);
            }
            break;
         case "post":
            result.handle = stack.newHandle();
            stack.post(CpBIEventsApi.MODULE, api.handle, biCollectors.containsKey(api.handle)
                  ? new Bievents.onPostSuccessEvent(result.handle) : new Bievents.onPostFailureEvent(result.handle));
            break;
         case "destroy":
            biCollectors.remove(api.handle);
            break;
         default:
            break;
      }
   }

   // ---- personal address book ----

   private final Map<Integer, Map<String, Genbandsopi.AddressBookEntry>> addressBooks = new HashMap<>();

   private void addressBook(Message.Api api, Message.Result result) {
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
         addressBooks.put(result.handle, new LinkedHashMap<String, Genbandsopi.AddressBookEntry>());
         return;
      }
      Map<String, Genbandsopi.AddressBookEntry> book = addressBooks.get(api.handle);
      if (book == null) {
         return;
      }
      switch (api.op) {
         case "putEntry":
            book.remove((String) api.args[0]);
            Genbandsopi.AddressBookEntry entry = (Genbandsopi.AddressBookEntry) api.args[1];
            book.put(entry.getNickName(), entry);
            bookUpdated(api.handle, book);
            break;
         case "deleteEntry":
            book.remove((String) api.args[0]);
            bookUpdated(api.handle, book);
            break;
         case "subscribe":
         case "requestAddressBook":
            bookUpdated(api.handle, book);
            break;
         case "search": {
            String search = ((String) api.args[0]).toLowerCase(java.util.Locale.ROOT);
            int max = (Integer) api.args[1];
            List<Genbandsopi.AddressBookEntry> found = new ArrayList<>();
            for (Map<String, Genbandsopi.AddressBookEntry> any : addressBooks.values()) {
               for (Genbandsopi.AddressBookEntry candidate : any.values()) {
                  String text = (candidate.getNickName() + " " + candidate.getFirstName() + " " + candidate.getLastName() + " "
                        + candidate.getEmail() + " " + candidate.getPrimaryContact()).toLowerCase(java.util.Locale.ROOT);
                  if (found.size() < max && text.contains(search)) {
                     found.add(candidate);
                  }
               }
            }
            stack.post(SipGenbandSopiApi.MODULE, api.handle, new Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult(found));
            break;
         }
         case "destroy":
            addressBooks.remove(api.handle);
            break;
         default:
            break;
      }
   }

   private void bookUpdated(int client, Map<String, Genbandsopi.AddressBookEntry> book) {
      stack.post(SipGenbandSopiApi.MODULE, client, new Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated(new ArrayList<>(book.values())));
   }

   // ---- LDAP directory ----

   private static final class LdapClient {
      Ldap.LdapClientSettings settings = new Ldap.LdapClientSettings();
      Ldap.LdapDataMap dataMap = new Ldap.LdapDataMap();
      Ldap.LdapState state = Ldap.LdapState.Disconnected;
   }

   private final Map<Integer, LdapClient> ldapClients = new HashMap<>();

   private void ldap(Message.Api api, Message.Result result) {
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
         ldapClients.put(result.handle, new LdapClient());
         return;
      }
      LdapClient client = ldapClients.get(api.handle);
      if (client == null) {
         return;
      }
      switch (api.op) {
         case "settings":
            client.settings = (Ldap.LdapClientSettings) api.args[0];
            break;
         case "dataMap":
            client.dataMap = (Ldap.LdapDataMap) api.args[0];
            break;
         case "connect":
            ldapState(api.handle, client, Ldap.LdapState.Connecting);
            if (client.settings.serverUrl.isEmpty()) {
               ldapState(api.handle, client, Ldap.LdapState.Disconnected);
               stack.post(SipLdapApi.MODULE, api.handle, new Ldap.onErrorEvent(Ldap.LdapErrorType.LdapConnectionError));
            } else {
               ldapState(api.handle, client, Ldap.LdapState.Connected);
            }
            break;
         case "disconnect":
            ldapState(api.handle, client, Ldap.LdapState.Disconnected);
            break;
         case "search":
            search(api.handle, client, (String) api.args[0], (String) api.args[1], (Ldap.LdapSearchScope) api.args[2], (Integer) api.args[3]);
            break;
         default:
            break;
      }
   }

   private void ldapState(int handle, LdapClient client, Ldap.LdapState state) {
      if (client.state != state) {
         client.state = state;
         stack.post(SipLdapApi.MODULE, handle, new Ldap.onStateChangedEvent(state));
      }
   }

   private void search(int handle, LdapClient client, String filter, String rootDN, Ldap.LdapSearchScope scope, int maxResults) {
      if (client.state != Ldap.LdapState.Connected) {
         stack.post(SipLdapApi.MODULE, handle, new Ldap.onErrorEvent(Ldap.LdapErrorType.LdapSearchError));
         return;
      }
      LdapFilter parsed;
      try {
         parsed = LdapFilter.parse(filter);
      } catch (IllegalArgumentException e) {
         stack.post(SipLdapApi.MODULE, handle, new Ldap.onErrorEvent(Ldap.LdapErrorType.LdapSearchError));
         return;
      }
      List<Ldap.LdapDataEntry> found = new ArrayList<>();
      for (LdapDirectory.Entry entry : LdapDirectory.entries()) {
         if ((maxResults <= 0 || found.size() < maxResults) && LdapDirectory.inScope(entry.dn, rootDN, scope) && parsed.matches(entry.attributes)) {
            found.add(map(client.dataMap, entry.attributes));
         }
      }
      stack.post(SipLdapApi.MODULE, handle, found.isEmpty() ? new Ldap.onErrorEvent(Ldap.LdapErrorType.LdapNoResults) : new Ldap.onLdapDataEvent(found));
   }

   private static Ldap.LdapDataEntry map(Ldap.LdapDataMap map, Map<String, String> attributes) {
      Ldap.LdapDataEntry entry = new Ldap.LdapDataEntry();
      entry.displayName = LdapDirectory.value(attributes, map.displayName);
      entry.firstName = LdapDirectory.value(attributes, map.firstName);
      entry.lastName = LdapDirectory.value(attributes, map.lastName);
      entry.softphone = LdapDirectory.value(attributes, map.softphone);
      entry.jobTitle = LdapDirectory.value(attributes, map.jobTitle);
      entry.department = LdapDirectory.value(attributes, map.department);
      entry.city = LdapDirectory.value(attributes, map.city);
      entry.workPhone = LdapDirectory.value(attributes, map.workPhone);
      entry.officePhone = LdapDirectory.value(attributes, map.officePhone);
      entry.homePhone = LdapDirectory.value(attributes, map.homePhone);
      entry.mobilePhone = LdapDirectory.value(attributes, map.mobilePhone);
      entry.email = LdapDirectory.value(attributes, map.email);
      entry.jabber = LdapDirectory.value(attributes, map.jabber);
      return entry;
   }

   // ---- cloud connector, push notification service and XMPP agent service ----

   private static final class Connector {
      String username = "";
      final List<String> requested = new ArrayList<>();
      final Map<String, SipPhone> connected = new HashMap<>();
   }

   private final Map<Integer, Connector> connectors = new HashMap<>();
   /** The users the authentication server stand-in has added, by name. */
   private final Map<String, String> cloudUsers = new HashMap<>();

   private void cloud(Message.Api api, Message.Result result) {
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
         connectors.put(result.handle, new Connector());
         return;
      }
      Connector connector = connectors.get(api.handle);
      if (connector == null) {
         return;
      }
      switch (api.op) {
         case "settings":
            connector.username = (String) api.args[0];
            break;
         case "addUser": {
            String username = (String) api.args[0];
            String password = (String) api.args[1];
            String url = (String) api.args[2];
            String error = url == null || url.isEmpty() ? "No authentication server"
                  : username == null || username.isEmpty() || password == null || password.isEmpty() ? "Missing user name or password"
                  : cloudUsers.containsKey(username) ? "User already exists" : null;
            if (error == null) {
               cloudUsers.put(username, password);
            }
            stack.post(CpCloudConnectorApi.MODULE, api.handle, new CloudConnector.OnAddUserResponse(error == null, error == null ? "" : error));
            break;
         }
         case "requestService":
            if (!connector.requested.contains((String) api.args[1])) {
               connector.requested.add((String) api.args[1]);
            }
            break;
         case "connect": {
            cloudStatus(api.handle, CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Connecting, null, new ArrayList<CloudConnector.ServiceDescription>());
            cloudStatus(api.handle, CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Authenticating, null, new ArrayList<CloudConnector.ServiceDescription>());
            if (connector.username.isEmpty()) {
               cloudStatus(api.handle, CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_AuthFailure, null, new ArrayList<CloudConnector.ServiceDescription>());
               break;
            }
            List<CloudConnector.ServiceDescription> services = new ArrayList<>();
            for (String service : connector.requested) {
               if (!connector.connected.containsKey(service)) {
                  connector.connected.put(service, new SipPhone());
               }
               services.add(new CloudConnector.ServiceDescription("", service));
            }
            cloudStatus(api.handle, CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Connected,
                  new PushNotification.AuthToken(UUID.randomUUID().toString()), services);
            break;
         }
         case "disconnectService": {
            SipPhone phone = connector.connected.remove((String) api.args[1]);
            connector.requested.remove((String) api.args[1]);
            if (phone != null) {
               phone.end();
            }
            break;
         }
         case "phoneForService":
            result.value = connector.connected.get((String) api.args[1]);
            break;
         case "destroy":
            for (SipPhone phone : connector.connected.values()) {
               phone.end();
            }
            connectors.remove(api.handle);
            break;
         default:
            break;
      }
   }

   private void cloudStatus(int handle, CloudConnector.ServiceConnectionStatus status, PushNotification.AuthToken token, List<CloudConnector.ServiceDescription> services) {
      stack.post(CpCloudConnectorApi.MODULE, handle, new CloudConnector.OnServiceConnectionStatusChanged(
            new CloudConnector.ServiceConnectionStatusEvent(status, token, services)));
   }

   private void pushNotification(Message.Api api, Message.Result result) {
      if ("createDevice".equals(api.op)) {
         result.handle = stack.newHandle();
      } else if ("registerDevice".equals(api.op)) {
         String token = (String) api.args[1];
         stack.post(XmppPushNotificationApi.MODULE, api.handle, token == null || token.isEmpty()
               ? new PushNotification.PushNotificationEvents.PushRegistrationFailureEvent(api.handle)
               : new PushNotification.PushNotificationEvents.PushRegistrationSuccessEvent(api.handle, "endpoint-" + api.handle));
      }
   }

   private final Map<Integer, Integer> agentRegistrations = new HashMap<>();

   private void xmppAgent(Message.Api api, Message.Result result) {
      if ("createDevice".equals(api.op)) {
         result.handle = stack.newHandle();
      } else if ("register".equals(api.op)) {
         agentRegistrations.put(api.handle, (Integer) api.args[0]);
      } else if ("unregister".equals(api.op)) {
         agentRegistrations.remove(api.handle);
      }
   }

   // ---- collaboration accounts and conferences ----

   private static final class CollabAccount {
      VccsAccount.VccsAccountSettings settings = new VccsAccount.VccsAccountSettings();
      int state;
      final Map<Integer, CollabConference> conferences = new LinkedHashMap<>();
      /** The conference this account last asked the connection info of: a subscribe naming no bridge joins it. */
      CollabConference looked;
   }

   private static final class CollabConference {
      final int id;
      final String bridge;
      /** The user who hosts it (see userOf). */
      final String host;
      /** The PIN its host subscribed with; empty when the conference has none. */
      final String pin;
      int nextNumber = 1;
      boolean participantLock;
      boolean muteLock;
      boolean muteOthers;
      boolean chime = true;
      boolean recording;
      VccsConference.VideoLayout layout = VccsConference.VideoLayout.Grid;
      final Map<Integer, Participant> participants = new LinkedHashMap<>();

      CollabConference(int id, String bridge, String host, String pin) {
         this.id = id;
         this.bridge = bridge;
         this.host = host;
         this.pin = pin;
      }
   }

   private static final class Participant {
      final int number;
      final String name;
      final int account;
      boolean muted;
      boolean videoFloor;
      boolean recording;
      boolean presenter;
      int callStatus = 1;

      Participant(int number, String name, int account) {
         this.number = number;
         this.name = name;
         this.account = account;
      }
   }

   private final Map<Integer, CollabAccount> vccsAccounts = new HashMap<>();
   /** The server's conferences by bridge number, whoever hosts them. */
   private final Map<String, CollabConference> vccsConferences = new HashMap<>();

   private void vccsAccount(Message.Api api, Message.Result result) {
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
         vccsAccounts.put(result.handle, new CollabAccount());
         return;
      }
      CollabAccount account = vccsAccounts.get(api.handle);
      if (account == null) {
         result.handle = UNKNOWN_OBJECT;
         return;
      }
      switch (api.op) {
         case "configure":
            account.settings = (VccsAccount.VccsAccountSettings) api.args[0];
            break;
         case "enable":
            if ((Boolean) api.args[0]) {
               vccsState(api.handle, account, 1);
               vccsState(api.handle, account, account.settings.webSocketUrl.isEmpty() ? 4 : 2);
            } else {
               vccsState(api.handle, account, 3);
               vccsState(api.handle, account, 0);
            }
            break;
         case "destroy":
            vccsAccounts.remove(api.handle);
            break;
         default:
            break;
      }
   }

   private void vccsState(int handle, CollabAccount account, int state) {
      account.state = state;
      stack.post(SipVccsAccountApi.MODULE, handle, new VccsAccount.VccsAccountStateChangedEvent(handle, state));
   }

   private void vccsConference(Message.Api api, Message.Result result) {
      int accountHandle = api.handle;
      CollabAccount account = vccsAccounts.get(accountHandle);
      if (account == null) {
         result.handle = UNKNOWN_OBJECT;
         return;
      }
      switch (api.op) {
         case "subscribe": {
            // A bridge the server doesn't know yet becomes a conference this account's user hosts;
            // a guest names no bridge and joins the conference its link led to. The host's PIN
            // guards it.
            String bridge = (String) api.args[0];
            String pin = api.args[1] == null ? "" : (String) api.args[1];
            CollabConference conference = bridge == null || bridge.isEmpty() ? account.looked : vccsConferences.get(bridge);
            if (conference == null && bridge != null && !bridge.isEmpty()) {
               conference = new CollabConference(stack.newHandle(), bridge, userOf(account, accountHandle), pin);
               vccsConferences.put(bridge, conference);
            }
            if (conference == null) {
               vccsPost(accountHandle, new VccsConference.OnSubscribeFailure("CONFERENCE_NOT_FOUND"));
               break;
            }
            if (!conference.host.equals(userOf(account, accountHandle)) && !conference.pin.equals(pin)) {
               vccsPost(accountHandle, new VccsConference.OnSubscribeFailure("PIN_REQUIRED"));
               break;
            }
            if (!account.conferences.containsKey(conference.id)) {
               int number = conference.nextNumber++;
               conference.participants.put(number, new Participant(number, account.settings.displayName, accountHandle));
               account.conferences.put(conference.id, conference);
            }
            int number = participantNumber(conference, accountHandle);
            // The direct SIP account dials the bridge on the conference server.
            String provisioning = "{\"sipAccount\":[{\"username\":\"" + conference.bridge + "-" + number + "\",\"domain\":\"" + hostOf(account) + "\"}]}";
            vccsPost(accountHandle, new VccsConference.OnSubscribe(new VccsConference.SubscribeEvent(conference.id, "sip:" + conference.bridge + "@" + hostOf(account), provisioning)));
            vccsPost(accountHandle, conferenceList(accountHandle, account.conferences.values()));
            break;
         }
         case "unsubscribe":
            vccsPost(accountHandle, new VccsConference.OnUnsubscribe(accountHandle));
            break;
         case "list": {
            Map<Integer, CollabConference> conferences = conferencesOf(account);
            List<CollabConference> list = new ArrayList<>(conferences.values());
            if (api.args.length > 0) {
               CollabConference conference = conferences.get((Integer) api.args[0]);
               list = conference == null ? new ArrayList<CollabConference>() : Collections.singletonList(conference);
            }
            vccsPost(accountHandle, conferenceList(accountHandle, list));
            break;
         }
         case "connectionInfo": {
            CollabConference conference = vccsConferences.get((String) api.args[0]);
            account.looked = conference;
            vccsPost(accountHandle, conference == null ? new VccsConference.OnConferenceConnectionInfoFailure("CONFERENCE_NOT_FOUND")
                  : new VccsConference.OnConferenceConnectionInfo(new VccsConference.ConferenceConnectionInfoEvent(conference.id, conference.bridge, !conference.pin.isEmpty())));
            break;
         }
         default:
            conferenceRequest(api, accountHandle, account);
            break;
      }
   }

   /** Who the account acts as: its user when it logged in, else the account alone. */
   private static String userOf(CollabAccount account, int accountHandle) {
      return account.settings.userName.isEmpty() ? "#" + accountHandle : account.settings.userName;
   }

   /**
    * The conferences the account sees: those it subscribed to and, for a logged-in user, the one
    * the server gives that user to host (made on the first ask, unless the user already hosts one).
    */
   private Map<Integer, CollabConference> conferencesOf(CollabAccount account) {
      Map<Integer, CollabConference> conferences = new LinkedHashMap<>(account.conferences);
      String user = account.settings.userName;
      CollabConference own = null;
      for (CollabConference conference : vccsConferences.values()) {
         own = !user.isEmpty() && conference.host.equals(user) ? conference : own;
      }
      if (own == null && !user.isEmpty()) {
         int id = stack.newHandle();
         own = new CollabConference(id, String.valueOf(id), user, "");
         vccsConferences.put(own.bridge, own);
      }
      if (own != null) {
         conferences.put(own.id, own);
      }
      return conferences;
   }

   private void conferenceRequest(Message.Api api, int accountHandle, CollabAccount account) {
      CollabConference conference = conferencesOf(account).get((Integer) api.args[0]);
      if (conference == null) {
         vccsPost(accountHandle, new VccsConference.OnQueryConferenceListFailure("Unknown conference"));
         return;
      }
      switch (api.op) {
         case "set": {
            String key = (String) api.args[1];
            Object value = api.args[2];
            if ("participantLock".equals(key)) {
               conference.participantLock = (Boolean) value;
            } else if ("muteLock".equals(key)) {
               conference.muteLock = (Boolean) value;
            } else if ("videoLayout".equals(key)) {
               conference.layout = (VccsConference.VideoLayout) value;
            } else if ("muteOthers".equals(key)) {
               conference.muteOthers = (Boolean) value;
               for (Participant participant : conference.participants.values()) {
                  participant.muted = participant.number != 1 && conference.muteOthers;
               }
               vccsPost(accountHandle, new VccsConference.OnMuteOthers(new VccsConference.MuteOthersEvent(conference.muteOthers)));
               vccsPost(accountHandle, participants(accountHandle, conference));
               break;
            } else if ("chime".equals(key)) {
               conference.chime = (Boolean) value;
               vccsPost(accountHandle, new VccsConference.OnChimeChange(new VccsConference.ChimeChangeEvent(conference.chime)));
               vccsPost(accountHandle, new VccsConference.OnConferenceModeUpdated(accountHandle, true, conference.chime));
            } else if ("recording".equals(key)) {
               conference.recording = (Boolean) value;
               vccsPost(accountHandle, new VccsConference.OnNetworkRecording(new VccsConference.NetworkRecordingEvent(conference.recording)));
            }
            vccsPost(accountHandle, conferenceList(accountHandle, Collections.singletonList(conference)));
            break;
         }
         case "participant": {
            Participant participant = conference.participants.get((Integer) api.args[1]);
            String key = (String) api.args[2];
            boolean value = (Boolean) api.args[3];
            if (participant == null) {
               vccsPost(accountHandle, "kick".equals(key) ? new VccsConference.OnKickParticipantFailure("Unknown participant")
                     : "mute".equals(key) ? new VccsConference.OnMuteParticipantFailure("Unknown participant")
                     : "recording".equals(key) ? new VccsConference.OnSetIsRecordingFailure("Unknown participant")
                     : new VccsConference.OnScreenShareCommandFailure("Unknown participant"));
               break;
            }
            if ("kick".equals(key)) {
               participant.callStatus = 3;
               vccsPost(accountHandle, new VccsConference.OnParticipantKick(new VccsConference.ParticipantKickEvent(participant.number)));
               vccsPost(accountHandle, participants(accountHandle, conference));
               conference.participants.remove(participant.number);
               break;
            } else if ("mute".equals(key)) {
               participant.muted = value;
               vccsPost(accountHandle, new VccsConference.OnParticipantMute(new VccsConference.ParticipantMuteEvent(participant.number, value)));
            } else if ("recording".equals(key)) {
               participant.recording = value;
               vccsPost(accountHandle, new VccsConference.OnParticipantRecording(new VccsConference.ParticipantRecordingEvent(participant.number, value)));
            } else if ("videoFloor".equals(key)) {
               for (Participant other : conference.participants.values()) {
                  other.videoFloor = other == participant;
               }
               vccsPost(accountHandle, new VccsConference.OnAssignVideoFloor(new VccsConference.AssignVideoFloorEvent(participant.number)));
            } else if ("presenter".equals(key)) {
               for (Participant other : conference.participants.values()) {
                  other.presenter = other == participant;
               }
               vccsPost(accountHandle, new VccsConference.OnSetScreenSharePresenter(participant.number));
            }
            vccsPost(accountHandle, participants(accountHandle, conference));
            break;
         }
         case "xmppInfo": {
            String user = account.settings.userName.isEmpty() ? "guest" + conference.id : account.settings.userName;
            vccsPost(accountHandle, new VccsConference.OnXMPPAccountInfo(new VccsConference.XMPPAccountInfoEvent(
                  hostOf(account), hostOf(account), 5222, "conference" + conference.id + "@conference." + hostOf(account), user, account.settings.password)));
            break;
         }
         case "invite": {
            String link = "https://" + hostOf(account) + "/join/" + conference.bridge;
            vccsPost(accountHandle, new VccsConference.OnQueryConferenceInvite(link, "Join the conference: " + link));
            break;
         }
         case "config":
            vccsPost(accountHandle, new VccsConference.OnQueryConferenceConfig(new VccsConference.ConferenceConfigEvent(conference.recording, "")));
            break;
         case "setConfig":
            vccsPost(accountHandle, new VccsConference.OnSetConferenceConfig());
            break;
         default:
            break;
      }
   }

   private static String hostOf(CollabAccount account) {
      String host = android.net.Uri.parse(account.settings.webSocketUrl).getHost();
      return host == null ? "localhost" : host;
   }

   private VccsConference.OnConferenceListUpdated conferenceList(int accountHandle, java.util.Collection<CollabConference> conferences) {
      List<VccsConference.ConferenceListChange> changes = new ArrayList<>();
      CollabAccount account = vccsAccounts.get(accountHandle);
      String host = account == null ? "localhost" : hostOf(account);
      for (CollabConference conference : conferences) {
         changes.add(new VccsConference.ConferenceListChange(0, new VccsConference.ConferenceDetails(conference.id, "Conference " + conference.bridge,
               conference.bridge, true, account != null && conference.host.equals(userOf(account, accountHandle)), participantNumber(conference, accountHandle), conference.participantLock, conference.muteLock, conference.layout,
               conference.chime, conference.chime, true, 0, conference.recording)
               .withCall(conference.bridge + "@" + host, statuses(conference))));
      }
      return new VccsConference.OnConferenceListUpdated(accountHandle, new VccsConference.ConferenceListUpdatedEvent(changes));
   }

   /** The number the account has in the conference, or -1 when it is not in it. */
   private static int participantNumber(CollabConference conference, int accountHandle) {
      int number = -1;
      for (Participant participant : conference.participants.values()) {
         number = participant.account == accountHandle ? participant.number : number;
      }
      return number;
   }

   private static List<VccsConference.ParticipantStatus> statuses(CollabConference conference) {
      List<VccsConference.ParticipantStatus> statuses = new ArrayList<>();
      for (Participant participant : conference.participants.values()) {
         statuses.add(new VccsConference.ParticipantStatus(participant.number, 0, participant.name,
               String.valueOf(participant.number), "", "", participant.callStatus, 2, participant.number == 1, participant.muted,
               participant.videoFloor, participant.recording, 0, 0));
      }
      return statuses;
   }

   private VccsConference.OnParticipantListUpdated participants(int accountHandle, CollabConference conference) {
      List<VccsConference.ParticipantListChange> changes = new ArrayList<>();
      for (VccsConference.ParticipantStatus status : statuses(conference)) {
         changes.add(new VccsConference.ParticipantListChange(1, status));
      }
      return new VccsConference.OnParticipantListUpdated(accountHandle, conference.id, new VccsConference.ParticipantListUpdatedEvent(changes));
   }

   private void vccsPost(int accountHandle, Object event) {
      stack.post(SipVccsConferenceApi.MODULE, accountHandle, event);
   }
}
