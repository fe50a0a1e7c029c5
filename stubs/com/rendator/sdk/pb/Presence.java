// Stands in for the native calling SDK (com.rendator.sdk.pb.Presence), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class Presence {
   public static class PresenceEvents {
      public static class IncomingPresenceStatusEvent {
      }
      public static class NewPresenceSubscriptionEvent {
      }
      public static class PresencePublicationFailureEvent {
      }
      public static class PresencePublicationRemoveEvent {
      }
      public static class PresencePublicationSuccessEvent {
      }
      public static class PresenceReadyToSendEvent {
      }
      public static class PresenceSubscriptionEndedEvent {
      }
      public static class PresenceSubscriptionStateChangedEvent {
      }
   }
   public static class PresenceSubscriptionSettings {
   }
}
