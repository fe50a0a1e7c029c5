// Stands in for the native calling SDK (com.rendator.sdk.pb.Xmppvcard), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Xmppvcard {
   public static class XmppVCardDetail {
      public static class Email {
      }
      public static class Telephone {
      }
   }
   public static class XmppVCardEvents {
      public static class ErrorEvent {
      }
      public static class VCardFetchedEvent {
      }
      public static class VCardOperationResultEvent {
      }
   }
   public static class XmppVCardJsonEvents {
      public static class XmppVCardStateEvent {
      }
   }
}
