// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.pb.Xmpp.XmppAccountEvents;

public interface XmppAccountHandler {
   void onAccountStatusChangedEvent(XmppAccount account, XmppAccountEvents.XmppAccountStatusChangedEvent event);

   void onError(XmppAccount account, XmppAccountEvents.XmppErrorEvent event);

   void onLicensingError(XmppAccount account, XmppAccountEvents.XmppLicensingErrorEvent event);

   class XmppAccountHandlerAdapter implements XmppAccountHandler {
      @Override public void onAccountStatusChangedEvent(XmppAccount account, XmppAccountEvents.XmppAccountStatusChangedEvent event) {}

      @Override public void onError(XmppAccount account, XmppAccountEvents.XmppErrorEvent event) {}

      @Override public void onLicensingError(XmppAccount account, XmppAccountEvents.XmppLicensingErrorEvent event) {}
   }
}
