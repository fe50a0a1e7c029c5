// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Presence;

/** One presence subscription: an outgoing one to a participant, or an incoming one from a watcher. */
public class SipPresenceSubscription {
   public final SipPresenceApi api;
   private final int handle;

   SipPresenceSubscription(SipPresenceApi api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public int handle() {
      return handle;
   }

   public void applySubscriptionSettings(Presence.PresenceSubscriptionSettings settings) {
      api.send("subscriptionSettings", handle, settings.expiresSeconds);
   }

   public void addParticipant(String address) {
      api.send("addParticipant", handle, address);
   }

   public void start() {
      api.send("startSubscription", handle);
   }

   public void end() {
      api.send("endSubscription", handle);
   }

   /** Accepts an incoming subscription and sends the watcher the given status and note. */
   public void accept(int status, String note) {
      api.send("acceptSubscription", handle, status, note);
   }

   /** Sends the watcher of an accepted incoming subscription the new status and note. */
   public void notify(int status, String note) {
      api.send("notifySubscription", handle, status, note);
   }

   public void reject(int sipStatusCode) {
      api.send("rejectSubscription", handle, sipStatusCode);
   }
}
