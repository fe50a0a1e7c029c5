// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

/** The one-to-one XMPP chat events. */
public class Xmppchat {
   public static class XmppChatEvents {
      public static class NewChatEvent {
         public final String remote;

         public NewChatEvent(String remote) {
            this.remote = remote;
         }

         public String getRemote() {
            return remote;
         }
      }

      public static class NewMessageEvent {
         public final int message;
         public final String messageId;
         public final String threadId;
         public final String from;
         public final String to;
         public final String messageContent;
         public final String htmlText;
         public final String subject;
         public final long timestamp;
         public final int millisecond;
         public final boolean isDelayedDelivery;

         public NewMessageEvent(int message, String messageId, String threadId, String from, String to, String messageContent, long timeMillis) {
            this.message = message;
            this.messageId = messageId;
            this.threadId = threadId;
            this.from = from;
            this.to = to;
            this.messageContent = messageContent;
            this.htmlText = "";
            this.subject = "";
            this.timestamp = timeMillis / 1000;
            this.millisecond = (int) (timeMillis % 1000);
            this.isDelayedDelivery = false;
         }

         public String getFrom() {
            return from;
         }
      }

      public static class SendMessageSuccessEvent {
         public final int message;
         public final String messageId;
         public final String threadId;

         public SendMessageSuccessEvent(int message, String messageId, String threadId) {
            this.message = message;
            this.messageId = messageId;
            this.threadId = threadId;
         }
      }

      public static class SendMessageFailureEvent {
         public final int message;

         public SendMessageFailureEvent(int message) {
            this.message = message;
         }
      }

      public static class MessageDeliveredEvent {
         public final int message;
         public final int messageDeliveryStatus;
         public final String from;

         public MessageDeliveredEvent(int message, int messageDeliveryStatus, String from) {
            this.message = message;
            this.messageDeliveryStatus = messageDeliveryStatus;
            this.from = from;
         }
      }

      public static class MessageDeliveryErrorEvent {
         public final int message;
         public final int messageDeliveryStatus;

         public MessageDeliveryErrorEvent(int message, int messageDeliveryStatus) {
            this.message = message;
            this.messageDeliveryStatus = messageDeliveryStatus;
         }
      }

      public static class MessageDisplayedEvent {
         public final int message;
         public final int messageDisplayStatus;
         public final String from;

         public MessageDisplayedEvent(int message, int messageDisplayStatus, String from) {
            this.message = message;
            this.messageDisplayStatus = messageDisplayStatus;
            this.from = from;
         }
      }

      public static class IsComposingMessageEvent {
         public final int state;

         public IsComposingMessageEvent(int state) {
            this.state = state;
         }

         public int getState() {
            return state;
         }
      }

      public static class ChatEndedEvent {
         public final int xmppChatHandle;
         public final int endReason;

         public ChatEndedEvent(int xmppChatHandle, int endReason) {
            this.xmppChatHandle = xmppChatHandle;
            this.endReason = endReason;
         }
      }

      public static class ErrorEvent {
         public final String errorText;

         public ErrorEvent(String errorText) {
            this.errorText = errorText;
         }
      }

      public static class NotifyMessageDeliveredSuccessEvent {
      }

      public static class NotifyMessageDisplayedSuccessEvent {
      }

      public static class ValidateChatHandleResultEvent {
      }
   }
}
