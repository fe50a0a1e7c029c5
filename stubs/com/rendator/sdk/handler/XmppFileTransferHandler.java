// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppFileTransfer;
import com.rendator.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

public interface XmppFileTransferHandler {
   void onNewFileTransfer(XmppFileTransfer transfer, XmppFileTransferEvents.NewFileTransferEvent event);

   void onFileTransferItemProgress(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemProgressEvent event);

   void onFileTransferItemEnded(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemEndedEvent event);

   void onFileTransferEnded(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferEndedEvent event);
}
