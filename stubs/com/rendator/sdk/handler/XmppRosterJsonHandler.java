// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.pb.Xmpproster.XmppRosterJsonEvents;

public interface XmppRosterJsonHandler {
   void onRosterState(XmppRosterJsonEvents.XmppRosterStateEvent event);

   void onRosterItems(XmppRosterJsonEvents.XmppRosterItemsEvent event);
}
