// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import java.util.List;

/** The roster (contact list) of an XMPP account, with the presence subscriptions of its items. */
public class XmppRoster {
   private final XmppApiRoster api;
   private final int handle;

   XmppRoster(XmppApiRoster api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public void addRosterItem(String jid, String displayName, List<String> groups) {
      api.request("putItem", handle, jid, displayName);
   }

   public void updateRosterItem(String jid, String displayName, List<String> groups) {
      api.request("putItem", handle, jid, displayName);
   }

   public void removeRosterItem(String jid) {
      api.request("removeItem", handle, jid);
   }

   public void subscribePresence(String jid, String displayName, String message, List<String> groups) {
      api.request("subscribe", handle, jid, displayName);
   }

   public void unsubscribePresence(String jid) {
      api.request("unsubscribe", handle, jid);
   }

   public void acceptSubscriptionRequest(String jid) {
      api.request("answerRequest", handle, jid, true);
   }

   public void rejectSubscriptionRequest(String jid) {
      api.request("answerRequest", handle, jid, false);
   }

   public void cancelAcceptedSubscription(String jid, String reason) {
      api.request("cancelAccepted", handle, jid);
   }
}
