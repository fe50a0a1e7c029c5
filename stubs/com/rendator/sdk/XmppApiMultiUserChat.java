// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppMultiUserChatHandler;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Multi-user chat rooms of one XMPP account; their events reach the handlers added here. */
public class XmppApiMultiUserChat extends ApiModule<XmppMultiUserChatHandler> {
   static final String MODULE = "xmppMuc";

   private final XmppAccount account;
   private final Map<Integer, XmppMultiUserChat> chats = new HashMap<>();

   private XmppApiMultiUserChat(XmppAccount account) {
      super(account.getPhone(), MODULE, account.handle().get());
      this.account = account;
   }

   public static XmppApiMultiUserChat get(XmppAccount account) {
      return account.module(XmppApiMultiUserChat.class, XmppApiMultiUserChat::new);
   }

   public XmppAccount getAccount() {
      return account;
   }

   public List<XmppMultiUserChatHandler> getHandlers() {
      return handlers;
   }

   /** A handler added while the account is connected hears of the account's chat-room service. */
   @Override
   public void addHandler(XmppMultiUserChatHandler handler) {
      super.addHandler(handler);
      request("discoverService", 0);
   }

   com.rendator.sdk.pb.Message.Result request(String op, int chat, Object... args) {
      return account.request(MODULE, op, chat, args);
   }

   /** A room handle not yet bound to a room; join names the room. */
   public XmppMultiUserChat newChat() {
      return chat(request("create", 0, "").handle);
   }

   /** A room handle for the room with this jid (an empty jid asks for a new room). */
   public XmppMultiUserChat createChat(String roomJid) {
      return chat(request("create", 0, roomJid).handle);
   }

   /** Asks for the rooms of the account's multi-user chat service; they come back in onRoomListRetrieved. */
   public int getRoomList() {
      return request("roomList", 0).handle;
   }

   private synchronized XmppMultiUserChat chat(int handle) {
      XmppMultiUserChat chat = chats.get(handle);
      if (chat == null) {
         chat = new XmppMultiUserChat(this, handle);
         chats.put(handle, chat);
      }
      return chat;
   }

   @Override
   protected void deliver(XmppMultiUserChatHandler handler, int handle, Object event) {
      if (event instanceof XmppMultiUserChatEvents.RoomListRetrievedEvent) {
         handler.onRoomListRetrieved(account, (XmppMultiUserChatEvents.RoomListRetrievedEvent) event);
         return;
      }
      XmppMultiUserChat chat = chat(handle);
      if (event instanceof XmppMultiUserChatEvents.ServiceAvailabilityEvent) {
         handler.onServiceAvailability(chat, (XmppMultiUserChatEvents.ServiceAvailabilityEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.MultiUserChatReadyEvent) {
         handler.onMultiUserChatReady(chat, (XmppMultiUserChatEvents.MultiUserChatReadyEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent) {
         handler.onMultiUserChatRoomStateChanged(chat, (XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent) {
         handler.onMultiUserChatSubjectChanged(chat, (XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) {
         handler.onMultiUserChatNewMessage(chat, (XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.SendMessageSuccessEvent) {
         handler.onSendMessageSuccess(chat, (XmppMultiUserChatEvents.SendMessageSuccessEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.SendMessageFailureEvent) {
         handler.onSendMessageFailure(chat, (XmppMultiUserChatEvents.SendMessageFailureEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.ParticipantAddedEvent) {
         handler.onParticipantAdded(chat, (XmppMultiUserChatEvents.ParticipantAddedEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.ParticipantRemovedEvent) {
         handler.onParticipantRemoved(chat, (XmppMultiUserChatEvents.ParticipantRemovedEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.ParticipantUpdatedEvent) {
         handler.onParticipantUpdated(chat, (XmppMultiUserChatEvents.ParticipantUpdatedEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) {
         handler.onMultiUserChatInvitationReceived(chat, (XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.MultiUserChatErrorEvent) {
         handler.onMultiUserChatError(chat, (XmppMultiUserChatEvents.MultiUserChatErrorEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.LocalUserLeftEvent) {
         handler.onLocalUserLeft(chat, (XmppMultiUserChatEvents.LocalUserLeftEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent) {
         handler.onMultiUserChatConfigurationRequested(chat, (XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent) event);
      } else if (event instanceof XmppMultiUserChatEvents.MultiUserChatListRequestedEvent) {
         handler.onMultiUserChatListRequested(chat, (XmppMultiUserChatEvents.MultiUserChatListRequestedEvent) event);
      }
   }
}
