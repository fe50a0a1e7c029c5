// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

/** Presence subscription settings and the presence events. */
public class Presence {
   public static final int SubscriptionType_Incoming = 1300;
   public static final int SubscriptionType_Outgoing = 1310;

   public static final int SubscriptionState_NotStarted = 1400;
   public static final int SubscriptionState_Pending = 1410;
   public static final int SubscriptionState_Active = 1420;
   public static final int SubscriptionState_Terminated = 1430;

   /** The canned presence statuses a SIP publication and a presence event carry. */
   public static final int PresenceStatus_Available = 0;
   public static final int PresenceStatus_Away = 1;
   public static final int PresenceStatus_BeRightBack = 2;
   public static final int PresenceStatus_OutToLunch = 3;
   public static final int PresenceStatus_OnVacation = 4;
   public static final int PresenceStatus_Busy = 5;
   public static final int PresenceStatus_OnThePhone = 6;
   public static final int PresenceStatus_DoNotDisturb = 7;
   public static final int PresenceStatus_AppearOffline = 8;
   public static final int PresenceStatus_Offline = 9;
   /** A status the canned ones do not cover: its text is in the event's XML. */
   public static final int PresenceStatus_Other = 10;
   public static final int PresenceStatus_Unknown = 11;

   public static class PresenceSubscriptionSettings {
      public int expiresSeconds;
      public int minTimeBeforeResubscribeInSeconds;
      public int maxTimeBeforeResubscribeInSeconds;
   }

   /** A status update as published: its note. */
   public static class StatusUpdate {
      public final Note nano;

      public StatusUpdate(String note) {
         nano = new Note(note);
      }

      public static class Note {
         public final String note;

         Note(String note) {
            this.note = note;
         }
      }
   }

   public static class PresenceEvents {
      public static class NewPresenceSubscriptionEvent {
         public final int subscriptionType;
         public final String remoteAddress;

         public NewPresenceSubscriptionEvent(int subscriptionType, String remoteAddress) {
            this.subscriptionType = subscriptionType;
            this.remoteAddress = remoteAddress;
         }
      }

      public static class PresenceSubscriptionStateChangedEvent {
         public final int subscriptionState;

         public PresenceSubscriptionStateChangedEvent(int subscriptionState) {
            this.subscriptionState = subscriptionState;
         }
      }

      public static class IncomingPresenceStatusEvent {
         public final int status;
         public final StatusUpdate statusUpdate;
         public final String xml;

         public IncomingPresenceStatusEvent(int status, StatusUpdate statusUpdate, String xml) {
            this.status = status;
            this.statusUpdate = statusUpdate;
            this.xml = xml;
         }
      }

      public static class PresenceSubscriptionEndedEvent {
         public final int endReason;
         public final int retryTime;

         public PresenceSubscriptionEndedEvent(int endReason, int retryTime) {
            this.endReason = endReason;
            this.retryTime = retryTime;
         }
      }

      public static class PresenceReadyToSendEvent {
         public final String xml;

         public PresenceReadyToSendEvent(String xml) {
            this.xml = xml;
         }
      }

      public static class PresencePublicationSuccessEvent {
      }

      public static class PresencePublicationFailureEvent {
         public final int reason;

         public PresencePublicationFailureEvent(int reason) {
            this.reason = reason;
         }
      }

      public static class PresencePublicationRemoveEvent {
      }
   }
}
