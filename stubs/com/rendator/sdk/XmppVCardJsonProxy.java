// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** vCard states kept by the XMPP agent service. */
public final class XmppVCardJsonProxy {
   private XmppVCardJsonProxy() {}

   public static void requestAllVCardState(int phoneHandle) {
      SipSdk.request(SipPhone.find(phoneHandle), XmppJsonApis.MODULE, "vCardStates", 0);
   }
}
