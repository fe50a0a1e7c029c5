// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.pb.Xmppvcard.XmppVCardJsonEvents;

public interface XmppVCardJsonHandler {
   void onVCardState(XmppVCardJsonEvents.XmppVCardStateEvent event);
}
