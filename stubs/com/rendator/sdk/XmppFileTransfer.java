// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** One file transfer of an XMPP account, outgoing or offered by a remote account. */
public class XmppFileTransfer {
   private final XmppApiFileTransfer api;
   private final int handle;

   XmppFileTransfer(XmppApiFileTransfer api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public int handle() {
      return handle;
   }

   public XmppApiFileTransfer getApi() {
      return api;
   }

   /** Adds a file to an outgoing transfer and returns the item's handle, which its events carry. */
   public int addFileTransferItem(String path) {
      return api.request("addItem", handle, path).handle;
   }

   public void start() {
      api.request("start", handle);
   }

   /** Accepts an offered transfer; its files are written into the given folder. */
   public void accept(String targetFolder) {
      api.request("accept", handle, targetFolder);
   }

   public void reject() {
      api.request("reject", handle);
   }

   public void cancel() {
      api.request("cancel", handle);
   }
}
