// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.List;

/** Files sent between XMPP accounts: the items of a transfer and the transfer events. */
public class Xmppfiletransfer {
   public static final int EndReason_Completed = 0;
   public static final int EndReason_Failed = 1;
   public static final int EndReason_LocalCancel = 2;
   public static final int EndReason_RemoteCancel = 3;
   public static final int EndReason_Rejected = 4;

   public static class FileTransferItem {
      public final int handle;
      public final String fileName;
      public final long fileSize;

      public FileTransferItem(int handle, String fileName, long fileSize) {
         this.handle = handle;
         this.fileName = fileName;
         this.fileSize = fileSize;
      }
   }

   public static class XmppFileTransferEvents {
      /** A remote account offers files; they are received once the transfer is accepted. */
      public static class NewFileTransferEvent {
         public final String remoteAddress;
         public final List<FileTransferItem> items;

         public NewFileTransferEvent(String remoteAddress, List<FileTransferItem> items) {
            this.remoteAddress = remoteAddress;
            this.items = items;
         }
      }

      public static class FileTransferItemProgressEvent {
         public final int item;
         public final int percent;

         public FileTransferItemProgressEvent(int item, int percent) {
            this.item = item;
            this.percent = percent;
         }
      }

      /** One item is done; localPath is where the file is on this side. */
      public static class FileTransferItemEndedEvent {
         public final int item;
         public final int endReason;
         public final String localPath;

         public FileTransferItemEndedEvent(int item, int endReason, String localPath) {
            this.item = item;
            this.endReason = endReason;
            this.localPath = localPath;
         }
      }

      public static class FileTransferEndedEvent {
         public final int endReason;

         public FileTransferEndedEvent(int endReason) {
            this.endReason = endReason;
         }
      }
   }
}
