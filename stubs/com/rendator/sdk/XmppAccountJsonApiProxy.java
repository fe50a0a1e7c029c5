// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Xmpp;

/** XMPP accounts kept by the XMPP agent service, on the service's phone. */
public final class XmppAccountJsonApiProxy {
   private XmppAccountJsonApiProxy() {}

   public static XmppAccount create(SipPhone phone, Xmpp.XmppAccountSettings settings) {
      return XmppAccount.create(phone, settings);
   }

   /** Takes up an account the service already holds, by its handle. */
   public static XmppAccount create(SipPhone phone, Xmpp.XmppAccountSettings settings, int accountHandle) {
      return new XmppAccount(phone, SipSdk.request(phone, XmppAccount.MODULE, "adopt", accountHandle, settings.getNano()).handle);
   }

   /** Asks for the state of every account of the phone; it comes back to the account JSON handlers. */
   public static void requestStateAllAccounts(int phoneHandle) {
      SipSdk.request(SipPhone.find(phoneHandle), XmppJsonApis.MODULE, "accountStates", 0);
   }
}
