// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.List;

/** The instant-message events. */
public class Im {
   public static class NameAddress {
      public final String address;
      public final String displayName;

      public NameAddress(String address, String displayName) {
         this.address = address;
         this.displayName = displayName;
      }
   }

   public static class ImEvents {
      public static class IncomingInstantMessageEvent {
         public final NameAddress from;
         public final String mimeType;
         public final String content;
         public final List<Account.SipHeader> nonStandardHeaders;
         private final String messageType;

         public IncomingInstantMessageEvent(NameAddress from, String mimeType, String content, List<Account.SipHeader> nonStandardHeaders, String messageType) {
            this.from = from;
            this.mimeType = mimeType;
            this.content = content;
            this.nonStandardHeaders = nonStandardHeaders;
            this.messageType = messageType;
         }

         public String getMessageType() {
            return messageType;
         }
      }

      public static class OutgoingInstantMessageSuccessEvent {
         public final String signalingResponseText;

         public OutgoingInstantMessageSuccessEvent(String signalingResponseText) {
            this.signalingResponseText = signalingResponseText;
         }
      }

      public static class OutgoingInstantMessageFailureEvent {
         public final int signalingStatusCode;
         public final String signalingResponseText;

         public OutgoingInstantMessageFailureEvent(int signalingStatusCode, String signalingResponseText) {
            this.signalingStatusCode = signalingStatusCode;
            this.signalingResponseText = signalingResponseText;
         }
      }

      public static class IsComposingMessageEvent {
         public final NameAddress from;
         public final int isComposingMessageState;

         public IsComposingMessageEvent(NameAddress from, int isComposingMessageState) {
            this.from = from;
            this.isComposingMessageState = isComposingMessageState;
         }
      }

      public static class IsComposingMessageSuccessEvent {
      }

      public static class IsComposingMessageFailureEvent {
      }
   }
}
