// Stands in for the native calling SDK (com.rendator.sdk.pb.Im), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Im {
   public static class ImEvents {
      public static class IncomingInstantMessageEvent {
      }
      public static class IsComposingMessageEvent {
      }
      public static class IsComposingMessageFailureEvent {
      }
      public static class IsComposingMessageSuccessEvent {
      }
      public static class OutgoingInstantMessageFailureEvent {
      }
      public static class OutgoingInstantMessageSuccessEvent {
      }
   }
}
