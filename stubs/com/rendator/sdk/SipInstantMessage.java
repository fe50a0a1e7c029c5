// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** One instant message, sent or received, known by its handle. */
public class SipInstantMessage {
   public final SipInstantMessageApi api;
   private final int handle;

   SipInstantMessage(SipInstantMessageApi api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public int handle() {
      return handle;
   }

   /** Answers an incoming message with 200 OK. */
   public void acceptIncoming() {
      api.acceptIncoming(handle);
   }
}
