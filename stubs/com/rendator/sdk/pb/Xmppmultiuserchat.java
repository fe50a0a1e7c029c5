// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import com.rendator.sdk.pb.nano.Xmpp;

import java.util.List;

/** Multi-user chat rooms: their state, history items, and the room events. */
public class Xmppmultiuserchat {
   public static class XmppMultiUserChatHistoryItem {
   }

   public static class XmppMultiUserChatRoomState {
      public String name = "";
      public String description = "";
      public String subject = "";
      public String creation = "";
      public boolean isReady;
      public boolean isCreatedBySelf;
      public boolean isPersistent;
      public boolean isPublic;
      public boolean isOpen;
      public boolean isModerated;
      public boolean isPasswordProteced;
      public boolean isRecorded;
      public int anonymousMode;
      public int numberOfParticipants;
   }

   public static class ParticipantState {
      public final String nickname;
      public final String jid;
      public final int affiliation;
      public final int role;
      public final int presence;

      public ParticipantState(String nickname, String jid, int affiliation, int role, int presence) {
         this.nickname = nickname;
         this.jid = jid;
         this.affiliation = affiliation;
         this.role = role;
         this.presence = presence;
      }
   }

   public static class RoomListItem {
      public final String jid;
      public final String name;

      public RoomListItem(String jid, String name) {
         this.jid = jid;
         this.name = name;
      }
   }

   public static class ListItem {
      public final String jid;

      public ListItem(String jid) {
         this.jid = jid;
      }
   }

   public static class XmppMultiUserChatEvents {
      public static class ServiceAvailabilityEvent {
         public final boolean available;
         public final String service;

         public ServiceAvailabilityEvent(boolean available, String service) {
            this.available = available;
            this.service = service;
         }
      }

      public static class RoomListRetrievedEvent {
         public final List<RoomListItem> roomsList;

         public RoomListRetrievedEvent(List<RoomListItem> roomsList) {
            this.roomsList = roomsList;
         }
      }

      public static class MultiUserChatReadyEvent {
         public final String room;
         public final String roomJid;
         public final boolean isNewRoom;

         public MultiUserChatReadyEvent(String room, boolean isNewRoom) {
            this.room = room;
            this.roomJid = room;
            this.isNewRoom = isNewRoom;
         }
      }

      public static class MultiUserChatRoomStateChangedEvent {
         public final XmppMultiUserChatRoomState state;

         public MultiUserChatRoomStateChangedEvent(XmppMultiUserChatRoomState state) {
            this.state = state;
         }
      }

      public static class MultiUserChatSubjectChangedEvent {
         public final String subject;

         public MultiUserChatSubjectChangedEvent(String subject) {
            this.subject = subject;
         }
      }

      public static class MultiUserChatNewMessageEvent {
         public final String messageId;
         public final String nickname;
         public final String plain;
         public final long timestamp;
         public final int millisecond;

         public MultiUserChatNewMessageEvent(String messageId, String nickname, String plain, long timeMillis) {
            this.messageId = messageId;
            this.nickname = nickname;
            this.plain = plain;
            this.timestamp = timeMillis / 1000;
            this.millisecond = (int) (timeMillis % 1000);
         }
      }

      public static class SendMessageSuccessEvent {
         public final int message;
         public final String messageId;

         public SendMessageSuccessEvent(int message, String messageId) {
            this.message = message;
            this.messageId = messageId;
         }
      }

      public static class SendMessageFailureEvent {
         public final int message;

         public SendMessageFailureEvent(int message) {
            this.message = message;
         }
      }

      public static class ParticipantAddedEvent {
         public final String nickname;
         public final ParticipantState state;

         public ParticipantAddedEvent(ParticipantState state) {
            this.nickname = state.nickname;
            this.state = state;
         }
      }

      public static class ParticipantRemovedEvent {
         public final String nickname;
         public final String jid;

         public ParticipantRemovedEvent(String nickname, String jid) {
            this.nickname = nickname;
            this.jid = jid;
         }
      }

      public static class ParticipantUpdatedEvent {
         public final ParticipantState state;

         public ParticipantUpdatedEvent(ParticipantState state) {
            this.state = state;
         }
      }

      public static class ParticipantSelfUpdatedEvent {
      }

      public static class ParticipantChatStateEvent {
      }

      public static class MultiUserChatInvitationReceivedEvent {
         public final String room;
         public final String jid;
         public final String reason;
         public final long timeStamp;
         public final int millisecond;
         public final boolean isDelayedDelivery;

         public MultiUserChatInvitationReceivedEvent(String room, String jid, String reason, long timeMillis) {
            this.room = room;
            this.jid = jid;
            this.reason = reason;
            this.timeStamp = timeMillis - timeMillis % 1000;
            this.millisecond = (int) (timeMillis % 1000);
            this.isDelayedDelivery = false;
         }
      }

      public static class MultiUserChatInvitationDeclinedEvent {
      }

      public static class MultiUserChatErrorEvent {
         public final int type;
         public final String error;

         public MultiUserChatErrorEvent(int type, String error) {
            this.type = type;
            this.error = error;
         }
      }

      public static class LocalUserLeftEvent {
         public final String reason;

         public LocalUserLeftEvent(String reason) {
            this.reason = reason;
         }
      }

      public static class MultiUserChatConfigurationRequestedEvent {
         public final Xmpp.XmppDataForm xmppDataForm;
         public final Xmpp.XmppDataForm configurations;

         public MultiUserChatConfigurationRequestedEvent(Xmpp.XmppDataForm xmppDataForm) {
            this.xmppDataForm = xmppDataForm;
            this.configurations = xmppDataForm;
         }
      }

      public static class MultiUserChatListRequestedEvent {
         public final int xmppMultiUserChatListType;
         public final List<ListItem> configurationsListItemsList;

         public MultiUserChatListRequestedEvent(int xmppMultiUserChatListType, List<ListItem> configurationsListItemsList) {
            this.xmppMultiUserChatListType = xmppMultiUserChatListType;
            this.configurationsListItemsList = configurationsListItemsList;
         }
      }

      public static class RoomBookmarksReceivedEvent {
      }
   }
}
