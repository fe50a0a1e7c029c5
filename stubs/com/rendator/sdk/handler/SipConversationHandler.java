// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents;

public interface SipConversationHandler {
   void onNewConversationEvent(SipConversation conversation, ConversationEvents.NewConversationEvent event);

   void onConversationStateChangedEvent(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent event);

   void onConversationStateChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationStateChangeRequestEvent event);

   void onConversationEndedEvent(SipConversation conversation, ConversationEvents.ConversationEndedEvent event);

   void onConversationMediaChangedEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangedEvent event);

   void onConversationMediaChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangeRequestEvent event);

   void onConversationStatisticsUpdatedEvent(SipConversation conversation, ConversationEvents.ConversationStatisticsUpdatedEvent event);

   void onTransferProgressEvent(SipConversation conversation, ConversationEvents.TransferProgressEvent event);

   void onTransferRequestEvent(SipConversation conversation, ConversationEvents.TransferRequestEvent event);

   void onRedirectRequestEvent(SipConversation conversation, ConversationEvents.RedirectRequestEvent event);

   void onTargetChangeRequestEvent(SipConversation conversation, ConversationEvents.TargetChangeRequestEvent event);

   void onHangupRequestEvent(SipConversation conversation, ConversationEvents.HangupRequestEvent event);

   void onConversationAdornmentEvent(SipConversation conversation, ConversationEvents.ConversationAdornmentEvent event);

   void onBroadsoftTalkEvent(SipConversation conversation, ConversationEvents.BroadsoftTalkEvent event);

   void onBroadsoftHoldEvent(SipConversation conversation, ConversationEvents.BroadsoftHoldEvent event);

   class SipConversationHandlerAdapter implements SipConversationHandler {
      @Override public void onNewConversationEvent(SipConversation conversation, ConversationEvents.NewConversationEvent event) {}

      @Override public void onConversationStateChangedEvent(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent event) {}

      @Override public void onConversationStateChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationStateChangeRequestEvent event) {}

      @Override public void onConversationEndedEvent(SipConversation conversation, ConversationEvents.ConversationEndedEvent event) {}

      @Override public void onConversationMediaChangedEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangedEvent event) {}

      @Override public void onConversationMediaChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangeRequestEvent event) {}

      @Override public void onConversationStatisticsUpdatedEvent(SipConversation conversation, ConversationEvents.ConversationStatisticsUpdatedEvent event) {}

      @Override public void onTransferProgressEvent(SipConversation conversation, ConversationEvents.TransferProgressEvent event) {}

      @Override public void onTransferRequestEvent(SipConversation conversation, ConversationEvents.TransferRequestEvent event) {}

      @Override public void onRedirectRequestEvent(SipConversation conversation, ConversationEvents.RedirectRequestEvent event) {}

      @Override public void onTargetChangeRequestEvent(SipConversation conversation, ConversationEvents.TargetChangeRequestEvent event) {}

      @Override public void onHangupRequestEvent(SipConversation conversation, ConversationEvents.HangupRequestEvent event) {}

      @Override public void onConversationAdornmentEvent(SipConversation conversation, ConversationEvents.ConversationAdornmentEvent event) {}

      @Override public void onBroadsoftTalkEvent(SipConversation conversation, ConversationEvents.BroadsoftTalkEvent event) {}

      @Override public void onBroadsoftHoldEvent(SipConversation conversation, ConversationEvents.BroadsoftHoldEvent event) {}
   }
}
