// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Xmpp;
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents;
import com.rendator.sdk.pb.Xmppfiletransfer;
import com.rendator.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;
import com.rendator.sdk.pb.Xmppmultiuserchat;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.rendator.sdk.pb.Xmpproster;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents;
import com.rendator.sdk.pb.Xmppvcard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * XMPP in the in-process stack: accounts connect when they name a user and a domain; rosters,
 * vCards, chats and rooms answer from what the accounts of this phone added, and messages between
 * accounts of the phone are delivered to each other.
 */
final class StackXmpp {
   static final int CONNECTED = Xmpp.Status_Connected;
   static final int FAILURE = Xmpp.Status_Failure;
   static final int DISCONNECTED = Xmpp.Status_Disconnected;
   static final int CONNECTING = Xmpp.Status_Connecting;
   static final int DISCONNECTING = Xmpp.Status_Disconnecting;
   static final int ERROR_NONE = Xmpp.Error_None;
   static final int ERROR_AUTHENTICATION = Xmpp.Error_AuthenticationFailed;
   // A roster entry's subscription, as flags: TO, the account sees the contact's presence; FROM, the contact sees the account's.
   static final int SUBSCRIPTION_NONE = 0;
   static final int SUBSCRIPTION_TO = 1;
   static final int SUBSCRIPTION_FROM = 2;
   static final int SUBSCRIPTION_BOTH = 3;
   // What a roster item reports for each: the SDK's subscription states are None, None_OutPending,
   // None_InPending, None_InOutPending, Out, Out_InPending, In, In_OutPending, InOut, numbered in this order.
   private static final int[] SDK_SUBSCRIPTION = {0, 4, 6, 8};
   static final int PRESENCE_AVAILABLE = 0;

   private final Stack stack;
   private final Map<Integer, XmppAccountState> accounts = new LinkedHashMap<>();
   private final Map<Integer, Chat> chats = new HashMap<>();
   private final Map<String, Room> rooms = new LinkedHashMap<>();
   private final Map<Integer, RoomHandle> roomHandles = new HashMap<>();
   private final Map<Integer, Transfer> transfers = new HashMap<>();
   /** What each user keeps in private storage, by bare jid, so it outlives the account objects. */
   private final Map<String, String> privateData = new HashMap<>();
   private int nextRoom = 1;

   StackXmpp(Stack stack) {
      this.stack = stack;
   }

   private static final class XmppAccountState {
      com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings settings;
      int status = DISCONNECTED;
      int roster = -1;
      int vCard = -1;
      final Map<String, RosterEntry> rosterItems = new LinkedHashMap<>();
      int presence = PRESENCE_AVAILABLE;
      String note = "";

      XmppAccountState(com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings settings) {
         this.settings = settings;
      }

      String jid() {
         return (settings.username + "@" + settings.domain).toLowerCase(Locale.ROOT);
      }
   }

   private static final class RosterEntry {
      final String jid;
      String name;
      int subscription = SUBSCRIPTION_NONE;

      RosterEntry(String jid, String name) {
         this.jid = jid;
         this.name = name;
      }
   }

   private static final class Chat {
      final int account;
      String remote = "";
      final String thread = UUID.randomUUID().toString();

      Chat(int account) {
         this.account = account;
      }
   }

   private static final class Room {
      final String jid;
      // A new room has no name until its owner configures one.
      String name = "";
      String description = "";
      String subject = "";
      final long created = System.currentTimeMillis();
      boolean persistent;
      boolean open = true;
      boolean isPublic = true;
      com.rendator.sdk.pb.nano.Xmpp.XmppDataForm configuration;
      final Map<Integer, String> participants = new LinkedHashMap<>();
      final Map<String, Integer> affiliations = new LinkedHashMap<>();

      Room(String jid) {
         this.jid = jid;
      }
   }

   /** One side of a file transfer; both sides share the items, by item handle, with the sender's paths. */
   private static final class Transfer {
      final int account;
      final String remote;
      final Map<Integer, String> items;
      int peer = -1;

      Transfer(int account, String remote, Map<Integer, String> items) {
         this.account = account;
         this.remote = remote;
         this.items = items;
      }
   }

   private static final class RoomHandle {
      final int account;
      String room;

      RoomHandle(int account, String room) {
         this.account = account;
         this.room = room;
      }
   }

   boolean handle(Message.Api api, Message.Result result) {
      switch (api.module) {
         case XmppAccount.MODULE: account(api, result); return true;
         case XmppJsonApis.MODULE: json(api); return true;
         case XmppApiRoster.MODULE: roster(api, result); return true;
         case XmppApiVCard.MODULE: vCard(api, result); return true;
         case XmppApiChat.MODULE: chat(api, result); return true;
         case XmppApiMultiUserChat.MODULE: room(api, result); return true;
         case XmppApiFileTransfer.MODULE: fileTransfer(api, result); return true;
         default: return false;
      }
   }

   void clear() {
      accounts.clear();
      chats.clear();
      rooms.clear();
      roomHandles.clear();
      transfers.clear();
   }

   // ---- accounts ----

   private void account(Message.Api api, Message.Result result) {
      if ("create".equals(api.op) || ("adopt".equals(api.op) && !accounts.containsKey(api.handle))) {
         result.handle = stack.newHandle();
         accounts.put(result.handle, new XmppAccountState((com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings) api.args[0]));
         return;
      }
      result.handle = api.handle;
      XmppAccountState account = accounts.get(api.handle);
      if (account == null) {
         return;
      }
      switch (api.op) {
         case "getSettings":
            result.value = account.settings;
            break;
         case "enable":
            if (account.status == DISCONNECTED || account.status == FAILURE) {
               connect(api.handle, account);
            }
            break;
         case "disable":
            if (account.status == CONNECTED) {
               status(api.handle, account, DISCONNECTING, ERROR_NONE, "");
               status(api.handle, account, DISCONNECTED, ERROR_NONE, "");
            }
            break;
         case "publishPresence":
            account.presence = (Integer) api.args[0];
            account.note = (String) api.args[1];
            for (Map.Entry<Integer, XmppAccountState> watcher : accounts.entrySet()) {
               RosterEntry entry = watcher.getValue().rosterItems.get(account.jid());
               if (entry != null && watcher.getValue().status == CONNECTED && (entry.subscription == SUBSCRIPTION_TO || entry.subscription == SUBSCRIPTION_BOTH)) {
                  presence(watcher.getKey(), watcher.getValue(), entry, account);
               }
            }
            break;
         case "destroy":
            accounts.remove(api.handle);
            break;
         case "storePrivateData":
            if (account.status == CONNECTED) {
               privateData.put(account.jid(), (String) api.args[0]);
            }
            break;
         case "getPrivateData":
            result.value = account.status == CONNECTED ? privateData.get(account.jid()) : null;
            break;
         default:
            // Settings are read when the account connects; network restrictions change nothing here.
            break;
      }
   }

   /**
    * In this stub connecting opens no network link and checks no password, so any account with a
    * user and a domain reaches CONNECTED at once. The SDK's XMPP account logs in to its server and
    * can fail there.
    */
   private void connect(int handle, XmppAccountState account) {
      status(handle, account, CONNECTING, ERROR_NONE, "");
      if (account.settings.username.isEmpty() || account.settings.domain.isEmpty()) {
         status(handle, account, FAILURE, ERROR_AUTHENTICATION, "No user or domain to log in with");
         return;
      }
      status(handle, account, CONNECTED, ERROR_NONE, "");
      if (account.roster != -1) {
         List<XmppRosterEvents.RosterItemChange> added = new ArrayList<>();
         for (RosterEntry entry : account.rosterItems.values()) {
            added.add(new XmppRosterEvents.RosterItemChange(item(entry)));
         }
         stack.post(XmppApiRoster.MODULE, handle, account.roster, new XmppRosterEvents.XmppRosterUpdateEvent(true, added,
               new ArrayList<XmppRosterEvents.RosterItemChange>(), new ArrayList<XmppRosterEvents.RemovedRosterItem>()));
      }
   }

   private void status(int handle, XmppAccountState account, int status, int error, String text) {
      account.status = status;
      stack.post(XmppAccount.MODULE, handle, handle, new Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent(status, error, text));
   }

   private Integer connectedAccount(String jid) {
      String bare = bare(jid);
      for (Map.Entry<Integer, XmppAccountState> entry : accounts.entrySet()) {
         if (entry.getValue().status == CONNECTED && entry.getValue().jid().equals(bare)) {
            return entry.getKey();
         }
      }
      return null;
   }

   private static String bare(String jid) {
      String bare = jid.startsWith("xmpp:") ? jid.substring(5) : jid;
      int resource = bare.indexOf('/');
      return (resource >= 0 ? bare.substring(0, resource) : bare).toLowerCase(Locale.ROOT);
   }

   // ---- state reports for the XMPP agent service ----

   private void json(Message.Api api) {
      switch (api.op) {
         case "accountStates": {
            List<Xmpp.XmppAccountJsonApiEvents.XmppAccountState> states = new ArrayList<>();
            for (Map.Entry<Integer, XmppAccountState> entry : accounts.entrySet()) {
               states.add(new Xmpp.XmppAccountJsonApiEvents.XmppAccountState(entry.getKey(), new Xmpp.XmppAccountSettings(entry.getValue().settings), entry.getValue().status));
            }
            stack.post(XmppJsonApis.MODULE, 0, new Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent(states));
            break;
         }
         case "rosterStates": {
            List<Xmpproster.XmppRosterJsonEvents.XmppRosterState> states = new ArrayList<>();
            for (Map.Entry<Integer, XmppAccountState> entry : accounts.entrySet()) {
               if (entry.getValue().roster != -1) {
                  List<Xmpproster.RosterItem> items = new ArrayList<>();
                  for (RosterEntry item : entry.getValue().rosterItems.values()) {
                     items.add(item(item));
                  }
                  states.add(new Xmpproster.XmppRosterJsonEvents.XmppRosterState(entry.getKey(), entry.getValue().roster, items));
               }
            }
            stack.post(XmppJsonApis.MODULE, 0, new Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent(states));
            break;
         }
         case "vCardStates": {
            List<Xmppvcard.XmppVCardJsonEvents.XmppVCardStateInfo> states = new ArrayList<>();
            for (Map.Entry<Integer, XmppAccountState> entry : accounts.entrySet()) {
               if (entry.getValue().vCard != -1) {
                  states.add(new Xmppvcard.XmppVCardJsonEvents.XmppVCardStateInfo(entry.getKey(), entry.getValue().vCard));
               }
            }
            stack.post(XmppJsonApis.MODULE, 0, new Xmppvcard.XmppVCardJsonEvents.XmppVCardStateEvent(states));
            break;
         }
         default:
            break;
      }
   }

   // ---- rosters ----

   private void roster(Message.Api api, Message.Result result) {
      int accountHandle = (Integer) api.args[0];
      XmppAccountState account = accounts.get(accountHandle);
      if (account == null) {
         return;
      }
      if ("create".equals(api.op)) {
         account.roster = stack.newHandle();
         result.handle = account.roster;
         return;
      }
      String jid = bare((String) api.args[1]);
      RosterEntry entry = account.rosterItems.get(jid);
      switch (api.op) {
         case "putItem":
         case "subscribe": {
            boolean added = entry == null;
            if (added) {
               entry = new RosterEntry(jid, (String) api.args[2]);
               account.rosterItems.put(jid, entry);
            } else {
               entry.name = (String) api.args[2];
            }
            rosterChanged(accountHandle, account, entry, added);
            Integer contact = connectedAccount(jid);
            if ("subscribe".equals(api.op) && contact != null) {
               XmppAccountState other = accounts.get(contact);
               RosterEntry granted = other.rosterItems.get(account.jid());
               // A server answers a request the contact already granted itself, without asking it again.
               if (other.roster != -1 && (granted == null || (granted.subscription & SUBSCRIPTION_FROM) == 0)) {
                  stack.post(XmppApiRoster.MODULE, contact, other.roster, new XmppRosterEvents.XmppRosterSubscriptionRequestEvent(account.jid()));
               }
            }
            break;
         }
         case "removeItem":
            if (entry != null) {
               account.rosterItems.remove(jid);
               stack.post(XmppApiRoster.MODULE, accountHandle, account.roster, new XmppRosterEvents.XmppRosterUpdateEvent(false,
                     new ArrayList<XmppRosterEvents.RosterItemChange>(), new ArrayList<XmppRosterEvents.RosterItemChange>(),
                     Collections.singletonList(new XmppRosterEvents.RemovedRosterItem(jid))));
            }
            break;
         case "unsubscribe":
            if (entry != null) {
               entry.subscription = entry.subscription == SUBSCRIPTION_BOTH ? SUBSCRIPTION_FROM : entry.subscription == SUBSCRIPTION_TO ? SUBSCRIPTION_NONE : entry.subscription;
               rosterChanged(accountHandle, account, entry, false);
            }
            break;
         case "cancelAccepted":
            if (entry != null) {
               entry.subscription = entry.subscription == SUBSCRIPTION_BOTH ? SUBSCRIPTION_TO : entry.subscription == SUBSCRIPTION_FROM ? SUBSCRIPTION_NONE : entry.subscription;
               rosterChanged(accountHandle, account, entry, false);
            }
            break;
         case "answerRequest": {
            Integer requester = connectedAccount(jid);
            if ((Boolean) api.args[2] && requester != null) {
               XmppAccountState other = accounts.get(requester);
               RosterEntry theirs = other.rosterItems.get(account.jid());
               if (theirs != null) {
                  theirs.subscription |= SUBSCRIPTION_TO;
                  rosterChanged(requester, other, theirs, false);
                  presence(requester, other, theirs, account);
               }
               // The server puts the requester in the roster of the one who accepts, subscribed from.
               boolean added = entry == null;
               if (added) {
                  entry = new RosterEntry(jid, "");
                  account.rosterItems.put(jid, entry);
               }
               entry.subscription |= SUBSCRIPTION_FROM;
               rosterChanged(accountHandle, account, entry, added);
            }
            break;
         }
         default:
            break;
      }
   }

   private void rosterChanged(int handle, XmppAccountState account, RosterEntry entry, boolean added) {
      List<XmppRosterEvents.RosterItemChange> changed = Collections.singletonList(new XmppRosterEvents.RosterItemChange(item(entry)));
      List<XmppRosterEvents.RosterItemChange> none = new ArrayList<>();
      stack.post(XmppApiRoster.MODULE, handle, account.roster, new XmppRosterEvents.XmppRosterUpdateEvent(false,
            added ? changed : none, added ? none : changed, new ArrayList<XmppRosterEvents.RemovedRosterItem>()));
   }

   private void presence(int handle, XmppAccountState watcher, RosterEntry entry, XmppAccountState contact) {
      if (watcher.roster == -1) {
         return;
      }
      String resource = contact.settings.resource.isEmpty() ? "in-process" : contact.settings.resource;
      List<Xmpproster.ResourceItem> resources = Collections.singletonList(new Xmpproster.ResourceItem(resource, contact.presence, contact.note));
      stack.post(XmppApiRoster.MODULE, handle, watcher.roster, new XmppRosterEvents.XmppRosterPresenceEvent(
            new Xmpproster.RosterItem(entry.jid, entry.name, SDK_SUBSCRIPTION[entry.subscription], resources), resource,
            new Xmpproster.CannedPresence(contact.presence, contact.note)));
   }

   private Xmpproster.RosterItem item(RosterEntry entry) {
      Integer contact = connectedAccount(entry.jid);
      List<Xmpproster.ResourceItem> resources = new ArrayList<>();
      if (contact != null && (entry.subscription == SUBSCRIPTION_TO || entry.subscription == SUBSCRIPTION_BOTH)) {
         XmppAccountState state = accounts.get(contact);
         resources.add(new Xmpproster.ResourceItem(state.settings.resource, state.presence, state.note));
      }
      return new Xmpproster.RosterItem(entry.jid, entry.name, SDK_SUBSCRIPTION[entry.subscription], resources);
   }

   // ---- vCards: an account knows its own and those of its roster ----

   private void vCard(Message.Api api, Message.Result result) {
      int accountHandle = (Integer) api.args[0];
      XmppAccountState account = accounts.get(accountHandle);
      if (account == null) {
         return;
      }
      if ("create".equals(api.op)) {
         account.vCard = stack.newHandle();
         result.handle = account.vCard;
         return;
      }
      if ("fetch".equals(api.op)) {
         String jid = bare((String) api.args[1]);
         RosterEntry entry = account.rosterItems.get(jid);
         if (!jid.equals(account.jid()) && entry == null) {
            stack.post(XmppApiVCard.MODULE, accountHandle, api.handle, new Xmppvcard.XmppVCardEvents.ErrorEvent("item-not-found: " + jid));
            return;
         }
         // The vCard is built here from the roster name (or the jid's local part), with the jid as
         // its only email. The SDK fetches the card the contact published on its server.
         Xmppvcard.XmppVCardDetail detail = new Xmppvcard.XmppVCardDetail();
         detail.formattedname = entry != null && !entry.name.isEmpty() ? entry.name : jid.substring(0, jid.indexOf('@'));
         detail.name.given = detail.formattedname;
         Xmppvcard.XmppVCardDetail.Email email = new Xmppvcard.XmppVCardDetail.Email();
         email.userid = jid;
         email.internet = true;
         detail.emailListList.add(email);
         stack.post(XmppApiVCard.MODULE, accountHandle, api.handle, new Xmppvcard.XmppVCardEvents.VCardFetchedEvent(jid, detail));
      }
   }

   // ---- one-to-one chats ----

   private void chat(Message.Api api, Message.Result result) {
      int accountHandle = (Integer) api.args[0];
      XmppAccountState account = accounts.get(accountHandle);
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
         chats.put(result.handle, new Chat(accountHandle));
         return;
      }
      Chat chat = chats.get(api.handle);
      if (chat == null || account == null) {
         return;
      }
      switch (api.op) {
         case "addParticipant":
            chat.remote = bare((String) api.args[1]);
            break;
         case "start":
            stack.post(XmppApiChat.MODULE, accountHandle, api.handle, new XmppChatEvents.NewChatEvent(chat.remote));
            break;
         case "end":
            chats.remove(api.handle);
            stack.post(XmppApiChat.MODULE, accountHandle, api.handle, new XmppChatEvents.ChatEndedEvent(api.handle, 0));
            break;
         case "send": {
            result.handle = stack.newHandle();
            if (account.status != CONNECTED) {
               stack.post(XmppApiChat.MODULE, accountHandle, api.handle, new XmppChatEvents.SendMessageFailureEvent(result.handle));
               break;
            }
            String messageId = UUID.randomUUID().toString();
            stack.post(XmppApiChat.MODULE, accountHandle, api.handle, new XmppChatEvents.SendMessageSuccessEvent(result.handle, messageId, chat.thread));
            // Delivery is reported at once, even when no account of this phone has the remote jid
            // and the message goes nowhere. In the SDK a delivered report depends on the
            // recipient's side.
            stack.post(XmppApiChat.MODULE, accountHandle, api.handle, new XmppChatEvents.MessageDeliveredEvent(result.handle, 1, chat.remote));
            Integer receiver = connectedAccount(chat.remote);
            if (receiver != null) {
               int theirs = chatWith(receiver, account.jid());
               stack.post(XmppApiChat.MODULE, receiver, theirs, new XmppChatEvents.NewMessageEvent(stack.newHandle(), messageId, chat.thread,
                     account.jid(), chat.remote, (String) api.args[1], System.currentTimeMillis()));
            }
            break;
         }
         case "composing": {
            Integer receiver = connectedAccount(chat.remote);
            if (receiver != null) {
               stack.post(XmppApiChat.MODULE, receiver, chatWith(receiver, account.jid()), new XmppChatEvents.IsComposingMessageEvent((Integer) api.args[1]));
            }
            break;
         }
         default:
            // Accepting a chat needs no answer.
            break;
      }
   }

   /** The chat the receiving account has with a sender, started (and announced) if it has none. */
   private int chatWith(int account, String remote) {
      for (Map.Entry<Integer, Chat> entry : chats.entrySet()) {
         if (entry.getValue().account == account && entry.getValue().remote.equals(remote)) {
            return entry.getKey();
         }
      }
      int handle = stack.newHandle();
      Chat chat = new Chat(account);
      chat.remote = remote;
      chats.put(handle, chat);
      stack.post(XmppApiChat.MODULE, account, handle, new XmppChatEvents.NewChatEvent(remote));
      return handle;
   }

   // ---- file transfers ----

   private void fileTransfer(Message.Api api, Message.Result result) {
      int accountHandle = (Integer) api.args[0];
      XmppAccountState account = accounts.get(accountHandle);
      if (account == null) {
         return;
      }
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
         transfers.put(result.handle, new Transfer(accountHandle, bare((String) api.args[1]), new LinkedHashMap<Integer, String>()));
         return;
      }
      Transfer transfer = transfers.get(api.handle);
      if (transfer == null) {
         return;
      }
      switch (api.op) {
         case "addItem":
            result.handle = stack.newHandle();
            transfer.items.put(result.handle, (String) api.args[1]);
            break;
         case "start": {
            Integer receiver = connectedAccount(transfer.remote);
            if (receiver == null || transfer.items.isEmpty()) {
               for (Map.Entry<Integer, String> item : transfer.items.entrySet()) {
                  itemEnded(api.handle, transfer, item.getKey(), Xmppfiletransfer.EndReason_Failed, item.getValue(), false);
               }
               end(api.handle, transfer, Xmppfiletransfer.EndReason_Failed);
               break;
            }
            int offered = stack.newHandle();
            Transfer incoming = new Transfer(receiver, account.jid(), transfer.items);
            incoming.peer = api.handle;
            transfer.peer = offered;
            transfers.put(offered, incoming);
            List<Xmppfiletransfer.FileTransferItem> items = new ArrayList<>();
            for (Map.Entry<Integer, String> item : transfer.items.entrySet()) {
               File file = new File(item.getValue());
               items.add(new Xmppfiletransfer.FileTransferItem(item.getKey(), file.getName(), file.length()));
            }
            stack.post(XmppApiFileTransfer.MODULE, receiver, offered, new XmppFileTransferEvents.NewFileTransferEvent(account.jid(), items));
            break;
         }
         case "accept": {
            Transfer sender = transfers.get(transfer.peer);
            int reason = Xmppfiletransfer.EndReason_Completed;
            for (Map.Entry<Integer, String> item : transfer.items.entrySet()) {
               // Accepting copies each file straight from the sender's path on this device into
               // the chosen folder. The SDK's transfer carries the file's bytes from the remote
               // peer over the network.
               File source = new File(item.getValue());
               File target = new File((String) api.args[1], source.getName());
               boolean copied = copy(source, target);
               if (!copied) {
                  reason = Xmppfiletransfer.EndReason_Failed;
               }
               int itemReason = copied ? Xmppfiletransfer.EndReason_Completed : Xmppfiletransfer.EndReason_Failed;
               itemEnded(api.handle, transfer, item.getKey(), itemReason, target.getPath(), copied);
               if (sender != null) {
                  itemEnded(transfer.peer, sender, item.getKey(), itemReason, source.getPath(), copied);
               }
            }
            end(api.handle, transfer, reason);
            if (sender != null) {
               end(transfer.peer, sender, reason);
            }
            break;
         }
         case "reject":
         case "cancel": {
            boolean rejected = "reject".equals(api.op);
            Transfer peer = transfers.get(transfer.peer);
            for (Map.Entry<Integer, String> item : transfer.items.entrySet()) {
               itemEnded(api.handle, transfer, item.getKey(), rejected ? Xmppfiletransfer.EndReason_Rejected : Xmppfiletransfer.EndReason_LocalCancel, item.getValue(), false);
               if (peer != null) {
                  itemEnded(transfer.peer, peer, item.getKey(), rejected ? Xmppfiletransfer.EndReason_Rejected : Xmppfiletransfer.EndReason_RemoteCancel, item.getValue(), false);
               }
            }
            end(api.handle, transfer, rejected ? Xmppfiletransfer.EndReason_Rejected : Xmppfiletransfer.EndReason_LocalCancel);
            if (peer != null) {
               end(transfer.peer, peer, rejected ? Xmppfiletransfer.EndReason_Rejected : Xmppfiletransfer.EndReason_RemoteCancel);
            }
            break;
         }
         default:
            break;
      }
   }

   private void itemEnded(int handle, Transfer transfer, int item, int reason, String path, boolean done) {
      if (done) {
         stack.post(XmppApiFileTransfer.MODULE, transfer.account, handle, new XmppFileTransferEvents.FileTransferItemProgressEvent(item, 100));
      }
      stack.post(XmppApiFileTransfer.MODULE, transfer.account, handle, new XmppFileTransferEvents.FileTransferItemEndedEvent(item, reason, path));
   }

   private void end(int handle, Transfer transfer, int reason) {
      transfers.remove(handle);
      stack.post(XmppApiFileTransfer.MODULE, transfer.account, handle, new XmppFileTransferEvents.FileTransferEndedEvent(reason));
   }

   private static boolean copy(File source, File target) {
      File folder = target.getParentFile();
      if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
         return false;
      }
      try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
         byte[] buffer = new byte[8192];
         int read;
         while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
         }
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   // ---- multi-user chat rooms ----

   private void room(Message.Api api, Message.Result result) {
      int accountHandle = (Integer) api.args[0];
      XmppAccountState account = accounts.get(accountHandle);
      if (account == null) {
         return;
      }
      switch (api.op) {
         case "create":
            result.handle = stack.newHandle();
            roomHandles.put(result.handle, new RoomHandle(accountHandle, bare((String) api.args[1])));
            return;
         case "discoverService":
            // The service is discovered, as a server's disco#items answers, once a handler listens.
            if (account.status == CONNECTED) {
               stack.post(XmppApiMultiUserChat.MODULE, accountHandle, 0, new XmppMultiUserChatEvents.ServiceAvailabilityEvent(true, "conference." + account.settings.domain));
            }
            return;
         case "roomList": {
            List<Xmppmultiuserchat.RoomListItem> list = new ArrayList<>();
            for (Room room : rooms.values()) {
               if (room.isPublic || room.participants.containsKey(accountHandle)) {
                  list.add(new Xmppmultiuserchat.RoomListItem(room.jid, room.name));
               }
            }
            stack.post(XmppApiMultiUserChat.MODULE, accountHandle, 0, new XmppMultiUserChatEvents.RoomListRetrievedEvent(list));
            return;
         }
         default:
            break;
      }
      RoomHandle handle = roomHandles.get(api.handle);
      if (handle == null) {
         return;
      }
      Room room = handle.room.isEmpty() ? null : rooms.get(handle.room);
      switch (api.op) {
         case "join":
            join(api.handle, handle, account, (String) api.args[1], (String) api.args[2]);
            break;
         case "leave":
            if (room != null && room.participants.remove(api.handle) != null) {
               post(api.handle, handle, new XmppMultiUserChatEvents.LocalUserLeftEvent((String) api.args[1]));
               for (int other : room.participants.keySet()) {
                  post(other, roomHandles.get(other), new XmppMultiUserChatEvents.ParticipantRemovedEvent(nickname(account), account.jid()));
               }
            }
            break;
         case "destroy":
            if (room != null) {
               rooms.remove(room.jid);
               for (int member : room.participants.keySet()) {
                  post(member, roomHandles.get(member), new XmppMultiUserChatEvents.LocalUserLeftEvent((String) api.args[1]));
               }
               room.participants.clear();
            }
            break;
         case "subject":
            if (room != null) {
               room.subject = (String) api.args[1];
               for (int member : room.participants.keySet()) {
                  post(member, roomHandles.get(member), new XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent(room.subject));
               }
            }
            break;
         case "invite": {
            Integer invitee = connectedAccount((String) api.args[1]);
            if (room != null && invitee != null) {
               int invitation = stack.newHandle();
               roomHandles.put(invitation, new RoomHandle(invitee, room.jid));
               post(invitation, roomHandles.get(invitation), new XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent(room.jid,
                     account.jid(), (String) api.args[2], System.currentTimeMillis()));
            }
            break;
         }
         case "decline":
            roomHandles.remove(api.handle);
            break;
         case "affiliation":
            if (room != null) {
               room.affiliations.put(bare((String) api.args[1]), (Integer) api.args[2]);
            }
            break;
         case "list":
            if (room != null) {
               List<Xmppmultiuserchat.ListItem> items = new ArrayList<>();
               for (Map.Entry<String, Integer> affiliation : room.affiliations.entrySet()) {
                  if (affiliation.getValue() != 0) {
                     items.add(new Xmppmultiuserchat.ListItem(affiliation.getKey()));
                  }
               }
               post(api.handle, handle, new XmppMultiUserChatEvents.MultiUserChatListRequestedEvent((Integer) api.args[1], items));
            }
            break;
         case "requestConfigurations":
            if (room != null) {
               post(api.handle, handle, new XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent(configuration(room)));
            }
            break;
         case "getConfigurations":
            result.value = room == null ? null : configuration(room);
            break;
         case "setConfigurations":
            if (room != null) {
               configure(room, (com.rendator.sdk.pb.nano.Xmpp.XmppDataForm) api.args[1]);
               for (int member : room.participants.keySet()) {
                  post(member, roomHandles.get(member), new XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent(state(room, member)));
               }
            }
            break;
         case "roomInfo":
            if (room != null) {
               post(api.handle, handle, new XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent(state(room, api.handle)));
            }
            break;
         case "send": {
            result.handle = stack.newHandle();
            if (room == null || !room.participants.containsKey(api.handle)) {
               post(api.handle, handle, new XmppMultiUserChatEvents.SendMessageFailureEvent(result.handle));
               break;
            }
            String messageId = UUID.randomUUID().toString();
            post(api.handle, handle, new XmppMultiUserChatEvents.SendMessageSuccessEvent(result.handle, messageId));
            long now = System.currentTimeMillis();
            for (int member : room.participants.keySet()) {
               post(member, roomHandles.get(member), new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent(messageId,
                     room.participants.get(api.handle), (String) api.args[1], now));
            }
            break;
         }
         default:
            break;
      }
   }

   private void join(int chatHandle, RoomHandle handle, XmppAccountState account, String roomJid, String nickname) {
      if (roomJid != null && !roomJid.isEmpty()) {
         handle.room = bare(roomJid);
      } else if (handle.room.isEmpty()) {
         handle.room = "room" + (nextRoom++) + "@conference." + account.settings.domain.toLowerCase(Locale.ROOT);
      }
      Room room = rooms.get(handle.room);
      boolean isNew = room == null;
      if (isNew) {
         room = new Room(handle.room);
         rooms.put(room.jid, room);
         room.affiliations.put(account.jid(), 3);
      }
      String nick = nickname == null || nickname.isEmpty() ? account.settings.username : nickname;
      Xmppmultiuserchat.ParticipantState joined = new Xmppmultiuserchat.ParticipantState(nick, account.jid(),
            room.affiliations.containsKey(account.jid()) ? room.affiliations.get(account.jid()) : 0, 1, PRESENCE_AVAILABLE);
      for (Map.Entry<Integer, String> member : room.participants.entrySet()) {
         RoomHandle other = roomHandles.get(member.getKey());
         XmppAccountState owner = accounts.get(other.account);
         post(chatHandle, handle, new XmppMultiUserChatEvents.ParticipantAddedEvent(new Xmppmultiuserchat.ParticipantState(member.getValue(),
               owner == null ? "" : owner.jid(), room.affiliations.containsKey(owner == null ? "" : owner.jid()) ? room.affiliations.get(owner.jid()) : 0, 1, PRESENCE_AVAILABLE)));
         post(member.getKey(), other, new XmppMultiUserChatEvents.ParticipantAddedEvent(joined));
      }
      room.participants.put(chatHandle, nick);
      post(chatHandle, handle, new XmppMultiUserChatEvents.ParticipantAddedEvent(joined));
      post(chatHandle, handle, new XmppMultiUserChatEvents.MultiUserChatReadyEvent(room.jid, isNew));
      post(chatHandle, handle, new XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent(state(room, chatHandle)));
      if (!room.subject.isEmpty()) {
         post(chatHandle, handle, new XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent(room.subject));
      }
   }

   private String nickname(XmppAccountState account) {
      return account.settings.username;
   }

   private Xmppmultiuserchat.XmppMultiUserChatRoomState state(Room room, int viewer) {
      Xmppmultiuserchat.XmppMultiUserChatRoomState state = new Xmppmultiuserchat.XmppMultiUserChatRoomState();
      state.name = room.name;
      state.description = room.description;
      state.subject = room.subject;
      java.text.SimpleDateFormat creation = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      creation.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
      state.creation = creation.format(new java.util.Date(room.created));
      state.isReady = room.participants.containsKey(viewer);
      RoomHandle handle = roomHandles.get(viewer);
      XmppAccountState account = handle == null ? null : accounts.get(handle.account);
      state.isCreatedBySelf = account != null && Integer.valueOf(3).equals(room.affiliations.get(account.jid()));
      state.isPersistent = room.persistent;
      state.isPublic = room.isPublic;
      state.isOpen = room.open;
      state.numberOfParticipants = room.participants.size();
      return state;
   }

   private static com.rendator.sdk.pb.nano.Xmpp.XmppDataForm configuration(Room room) {
      if (room.configuration != null) {
         return room.configuration;
      }
      com.rendator.sdk.pb.nano.Xmpp.XmppDataForm form = new com.rendator.sdk.pb.nano.Xmpp.XmppDataForm();
      form.instructions = "Configure the room";
      form.fields = new com.rendator.sdk.pb.nano.Xmpp.XmppDataFormField[] {
            field("muc#roomconfig_roomname", room.name), field("muc#roomconfig_roomdesc", room.description),
            field("muc#roomconfig_persistentroom", room.persistent ? "1" : "0"), field("muc#roomconfig_publicroom", room.isPublic ? "1" : "0"),
            field("muc#roomconfig_membersonly", room.open ? "0" : "1")};
      return form;
   }

   private static com.rendator.sdk.pb.nano.Xmpp.XmppDataFormField field(String name, String value) {
      com.rendator.sdk.pb.nano.Xmpp.XmppDataFormField field = new com.rendator.sdk.pb.nano.Xmpp.XmppDataFormField();
      field.name = name;
      field.label = name;
      field.type = "text-single";
      field.values = new String[] {value};
      return field;
   }

   private static void configure(Room room, com.rendator.sdk.pb.nano.Xmpp.XmppDataForm form) {
      room.configuration = form;
      for (com.rendator.sdk.pb.nano.Xmpp.XmppDataFormField field : form.fields) {
         String value = field.values.length == 0 ? "" : field.values[0];
         switch (field.name) {
            case "muc#roomconfig_roomname": room.name = value; break;
            case "muc#roomconfig_roomdesc": room.description = value; break;
            case "muc#roomconfig_persistentroom": room.persistent = "1".equals(value); break;
            case "muc#roomconfig_publicroom": room.isPublic = "1".equals(value); break;
            case "muc#roomconfig_membersonly": room.open = !"1".equals(value); break;
            default: break;
         }
      }
   }

   private void post(int chatHandle, RoomHandle handle, Object event) {
      if (handle != null) {
         stack.post(XmppApiMultiUserChat.MODULE, handle.account, chatHandle, event);
      }
   }
}
