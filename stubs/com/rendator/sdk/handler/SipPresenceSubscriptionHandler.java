// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPresenceSubscription;
import com.rendator.sdk.pb.Presence.PresenceEvents;

public interface SipPresenceSubscriptionHandler {
   void onNewPresenceSubscriptionEvent(SipPresenceSubscription subscription, PresenceEvents.NewPresenceSubscriptionEvent event);

   void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription subscription, PresenceEvents.PresenceSubscriptionStateChangedEvent event);

   void onIncomingPresenceStatusEvent(SipPresenceSubscription subscription, PresenceEvents.IncomingPresenceStatusEvent event);

   void onPresenceSubscriptionEndedEvent(SipPresenceSubscription subscription, PresenceEvents.PresenceSubscriptionEndedEvent event);

   void onPresenceReadyToSendEvent(SipPresenceSubscription subscription, PresenceEvents.PresenceReadyToSendEvent event);
}
