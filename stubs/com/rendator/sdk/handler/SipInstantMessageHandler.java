// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipInstantMessage;
import com.rendator.sdk.pb.Im.ImEvents;

public interface SipInstantMessageHandler {
   void onIncomingInstantMessageEvent(SipInstantMessage message, ImEvents.IncomingInstantMessageEvent event);

   void onOutgoingInstantMessageSuccessEvent(SipInstantMessage message, ImEvents.OutgoingInstantMessageSuccessEvent event);

   void onOutgoingInstantMessageFailureEvent(SipInstantMessage message, ImEvents.OutgoingInstantMessageFailureEvent event);

   void onIsComposingMessageEvent(SipInstantMessage message, ImEvents.IsComposingMessageEvent event);

   void onIsComposingMessageSuccessEvent(SipInstantMessage message, ImEvents.IsComposingMessageSuccessEvent event);

   void onIsComposingMessageFailureEvent(SipInstantMessage message, ImEvents.IsComposingMessageFailureEvent event);
}
