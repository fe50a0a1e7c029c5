// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppChat;
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents;

public interface XmppChatHandler {
   void onNewChat(XmppChat chat, XmppChatEvents.NewChatEvent event);

   void onNewMessage(XmppChat chat, XmppChatEvents.NewMessageEvent event);

   void onSendMessageSuccess(XmppChat chat, XmppChatEvents.SendMessageSuccessEvent event);

   void onSendMessageFailure(XmppChat chat, XmppChatEvents.SendMessageFailureEvent event);

   void onMessageDelivered(XmppChat chat, XmppChatEvents.MessageDeliveredEvent event);

   void onMessageDeliveryError(XmppChat chat, XmppChatEvents.MessageDeliveryErrorEvent event);

   void onMessageDisplayed(XmppChat chat, XmppChatEvents.MessageDisplayedEvent event);

   void onIsComposingMessage(XmppChat chat, XmppChatEvents.IsComposingMessageEvent event);

   void onChatEnded(XmppChat chat, XmppChatEvents.ChatEndedEvent event);

   void onError(XmppChat chat, XmppChatEvents.ErrorEvent event);

   void onNotifyMessageDeliveredSuccess(XmppChat chat, XmppChatEvents.NotifyMessageDeliveredSuccessEvent event);

   void onNotifyMessageDisplayedSuccess(XmppChat chat, XmppChatEvents.NotifyMessageDisplayedSuccessEvent event);

   void onValidateChatHandleResult(XmppChat chat, XmppChatEvents.ValidateChatHandleResultEvent event);
}
