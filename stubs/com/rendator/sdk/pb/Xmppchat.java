// Stands in for the native calling SDK (com.rendator.sdk.pb.Xmppchat), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Xmppchat {
   public static class XmppChatEvents {
      public static class ChatEndedEvent {
      }
      public static class ErrorEvent {
      }
      public static class IsComposingMessageEvent {
      }
      public static class MessageDeliveredEvent {
      }
      public static class MessageDeliveryErrorEvent {
      }
      public static class MessageDisplayedEvent {
      }
      public static class NewChatEvent {
      }
      public static class NewMessageEvent {
      }
      public static class NotifyMessageDeliveredSuccessEvent {
      }
      public static class NotifyMessageDisplayedSuccessEvent {
      }
      public static class SendMessageFailureEvent {
      }
      public static class SendMessageSuccessEvent {
      }
      public static class ValidateChatHandleResultEvent {
      }
   }
}
