// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** One one-to-one chat of an XMPP account. */
public class XmppChat {
   private final XmppApiChat api;
   private final int handle;

   XmppChat(XmppApiChat api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public XmppApiChat getApi() {
      return api;
   }

   public void addParticipant(String jid) {
      api.request("addParticipant", handle, jid);
   }

   public void start() {
      api.request("start", handle);
   }

   public void accept() {
      api.request("accept", handle);
   }

   public void end() {
      api.request("end", handle);
   }

   /** Sends a message and returns its handle, which the send and delivery events carry. */
   public int sendMessage(String text) {
      return api.request("send", handle, text).handle;
   }

   public void setComposingMessage(int refreshSeconds, int idleSeconds) {
      api.request("composing", handle, refreshSeconds > 0 ? 2 : 1);
   }
}
