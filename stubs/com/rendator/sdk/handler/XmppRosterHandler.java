// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents;

public interface XmppRosterHandler {
   void onXmppRosterUpdateEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUpdateEvent event);

   void onXmppRosterPresenceEvent(XmppRoster roster, XmppRosterEvents.XmppRosterPresenceEvent event);

   void onXmppRosterSubscriptionRequestEvent(XmppRoster roster, XmppRosterEvents.XmppRosterSubscriptionRequestEvent event);

   void onXmppRosterUnsubscriptionRequestEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent event);

   void onXmppRosterUpdateFailedEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUpdateFailedEvent event);

   void onXmppRosterErrorEvent(XmppRoster roster, XmppRosterEvents.XmppRosterErrorEvent event);
}
