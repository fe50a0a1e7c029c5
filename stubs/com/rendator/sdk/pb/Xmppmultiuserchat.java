// Stands in for the native calling SDK (com.rendator.sdk.pb.Xmppmultiuserchat), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Xmppmultiuserchat {
   public static class XmppMultiUserChatEvents {
      public static class LocalUserLeftEvent {
      }
      public static class MultiUserChatConfigurationRequestedEvent {
      }
      public static class MultiUserChatErrorEvent {
      }
      public static class MultiUserChatInvitationDeclinedEvent {
      }
      public static class MultiUserChatInvitationReceivedEvent {
      }
      public static class MultiUserChatListRequestedEvent {
      }
      public static class MultiUserChatNewMessageEvent {
      }
      public static class MultiUserChatReadyEvent {
      }
      public static class MultiUserChatRoomStateChangedEvent {
      }
      public static class MultiUserChatSubjectChangedEvent {
      }
      public static class ParticipantAddedEvent {
      }
      public static class ParticipantChatStateEvent {
      }
      public static class ParticipantRemovedEvent {
      }
      public static class ParticipantSelfUpdatedEvent {
      }
      public static class ParticipantUpdatedEvent {
      }
      public static class RoomBookmarksReceivedEvent {
      }
      public static class RoomListRetrievedEvent {
      }
      public static class SendMessageFailureEvent {
      }
      public static class SendMessageSuccessEvent {
      }
      public static class ServiceAvailabilityEvent {
      }
   }
   public static class XmppMultiUserChatHistoryItem {
   }
   public static class XmppMultiUserChatRoomState {
   }
}
