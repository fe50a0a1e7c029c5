// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** The vCard service of an XMPP account: fetches the vCard of any jid. */
public class XmppVCard {
   private final XmppApiVCard api;
   private final int handle;

   XmppVCard(XmppApiVCard api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public void fetchVCard(String jid) {
      api.request("fetch", handle, jid);
   }
}
