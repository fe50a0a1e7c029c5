// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** Roster states kept by the XMPP agent service. */
public final class XmppRosterJsonProxy {
   private XmppRosterJsonProxy() {}

   public static void requestAllRosterState(int phoneHandle) {
      SipSdk.request(SipPhone.find(phoneHandle), XmppJsonApis.MODULE, "rosterStates", 0);
   }
}
