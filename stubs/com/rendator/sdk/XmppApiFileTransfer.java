// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppFileTransferHandler;
import com.rendator.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** File transfers of one XMPP account; files go between the accounts of this phone. */
public class XmppApiFileTransfer extends ApiModule<XmppFileTransferHandler> {
   static final String MODULE = "xmppFileTransfer";

   private final XmppAccount account;
   private final Map<Integer, XmppFileTransfer> transfers = new HashMap<>();

   private XmppApiFileTransfer(XmppAccount account) {
      super(account.getPhone(), MODULE, account.handle().get());
      this.account = account;
   }

   public static XmppApiFileTransfer get(XmppAccount account) {
      return account.module(XmppApiFileTransfer.class, XmppApiFileTransfer::new);
   }

   public XmppAccount getAccount() {
      return account;
   }

   public List<XmppFileTransferHandler> getHandlers() {
      return handlers;
   }

   com.rendator.sdk.pb.Message.Result request(String op, int transfer, Object... args) {
      return account.request(MODULE, op, transfer, args);
   }

   /** A new outgoing transfer to the given address; items are added before it is started. */
   public XmppFileTransfer createFileTransfer(String remoteAddress) {
      return transfer(request("create", 0, remoteAddress).handle);
   }

   private synchronized XmppFileTransfer transfer(int handle) {
      XmppFileTransfer transfer = transfers.get(handle);
      if (transfer == null) {
         transfer = new XmppFileTransfer(this, handle);
         transfers.put(handle, transfer);
      }
      return transfer;
   }

   @Override
   protected void deliver(XmppFileTransferHandler handler, int handle, Object event) {
      XmppFileTransfer transfer = transfer(handle);
      if (event instanceof XmppFileTransferEvents.NewFileTransferEvent) {
         handler.onNewFileTransfer(transfer, (XmppFileTransferEvents.NewFileTransferEvent) event);
      } else if (event instanceof XmppFileTransferEvents.FileTransferItemProgressEvent) {
         handler.onFileTransferItemProgress(transfer, (XmppFileTransferEvents.FileTransferItemProgressEvent) event);
      } else if (event instanceof XmppFileTransferEvents.FileTransferItemEndedEvent) {
         handler.onFileTransferItemEnded(transfer, (XmppFileTransferEvents.FileTransferItemEndedEvent) event);
      } else if (event instanceof XmppFileTransferEvents.FileTransferEndedEvent) {
         handler.onFileTransferEnded(transfer, (XmppFileTransferEvents.FileTransferEndedEvent) event);
      }
   }
}
