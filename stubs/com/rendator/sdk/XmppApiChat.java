// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppChatHandler;
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One-to-one chats of one XMPP account; their events reach the handlers added here. */
public class XmppApiChat extends ApiModule<XmppChatHandler> {
   static final String MODULE = "xmppChat";

   private final XmppAccount account;
   private final Map<Integer, XmppChat> chats = new HashMap<>();

   private XmppApiChat(XmppAccount account) {
      super(account.getPhone(), MODULE, account.handle().get());
      this.account = account;
   }

   public static XmppApiChat get(XmppAccount account) {
      return account.module(XmppApiChat.class, XmppApiChat::new);
   }

   public XmppAccount getAccount() {
      return account;
   }

   public List<XmppChatHandler> getHandlers() {
      return handlers;
   }

   com.rendator.sdk.pb.Message.Result request(String op, int chat, Object... args) {
      return account.request(MODULE, op, chat, args);
   }

   public XmppChat newChat() {
      return chat(request("create", 0).handle);
   }

   private synchronized XmppChat chat(int handle) {
      XmppChat chat = chats.get(handle);
      if (chat == null) {
         chat = new XmppChat(this, handle);
         chats.put(handle, chat);
      }
      return chat;
   }

   @Override
   protected void deliver(XmppChatHandler handler, int handle, Object event) {
      XmppChat chat = chat(handle);
      if (event instanceof XmppChatEvents.NewChatEvent) {
         handler.onNewChat(chat, (XmppChatEvents.NewChatEvent) event);
      } else if (event instanceof XmppChatEvents.NewMessageEvent) {
         handler.onNewMessage(chat, (XmppChatEvents.NewMessageEvent) event);
      } else if (event instanceof XmppChatEvents.SendMessageSuccessEvent) {
         handler.onSendMessageSuccess(chat, (XmppChatEvents.SendMessageSuccessEvent) event);
      } else if (event instanceof XmppChatEvents.SendMessageFailureEvent) {
         handler.onSendMessageFailure(chat, (XmppChatEvents.SendMessageFailureEvent) event);
      } else if (event instanceof XmppChatEvents.MessageDeliveredEvent) {
         handler.onMessageDelivered(chat, (XmppChatEvents.MessageDeliveredEvent) event);
      } else if (event instanceof XmppChatEvents.MessageDeliveryErrorEvent) {
         handler.onMessageDeliveryError(chat, (XmppChatEvents.MessageDeliveryErrorEvent) event);
      } else if (event instanceof XmppChatEvents.MessageDisplayedEvent) {
         handler.onMessageDisplayed(chat, (XmppChatEvents.MessageDisplayedEvent) event);
      } else if (event instanceof XmppChatEvents.IsComposingMessageEvent) {
         handler.onIsComposingMessage(chat, (XmppChatEvents.IsComposingMessageEvent) event);
      } else if (event instanceof XmppChatEvents.ChatEndedEvent) {
         handler.onChatEnded(chat, (XmppChatEvents.ChatEndedEvent) event);
      } else if (event instanceof XmppChatEvents.ErrorEvent) {
         handler.onError(chat, (XmppChatEvents.ErrorEvent) event);
      }
   }
}
