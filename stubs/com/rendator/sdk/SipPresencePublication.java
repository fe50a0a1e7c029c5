// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** The publication of the account's own presence. */
public class SipPresencePublication {
   private final SipPresenceApi api;
   private final int handle;

   SipPresencePublication(SipPresenceApi api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   int handle() {
      return handle;
   }

   public void publish(int status, String note) {
      api.send("publish", handle, status, note);
   }

   public void end() {
      api.send("endPublication", handle);
   }
}
