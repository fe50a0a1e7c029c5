// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPresencePublication;
import com.rendator.sdk.pb.Presence.PresenceEvents;

public interface SipPresencePublicationHandler {
   void onPublicationSuccess(SipPresencePublication publication, PresenceEvents.PresencePublicationSuccessEvent event);

   void onPublicationFailure(SipPresencePublication publication, PresenceEvents.PresencePublicationFailureEvent event);

   void onPublicationRemove(SipPresencePublication publication, PresenceEvents.PresencePublicationRemoveEvent event);
}
