// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb.nano;

/** Watcher information (who watches the account's presence) and its events. */
public class Watcherinfo {
   public static class WatcherInfoEventSubscriptionSettings {
      public boolean eow;
      public int expiresSeconds;
   }

   public static class Watcher {
      public String watcherURI = "";
      public String displayName = "";
      public String status = "";
      public String event = "";
   }

   public static class WatcherList {
      public String resource = "";
      public String package_ = "";
      public Watcher[] watchers = new Watcher[0];
   }

   public static class WatcherInformation {
      public String state = "";
      public boolean eow;
      public WatcherList[] watcherLists = new WatcherList[0];
   }

   public static class WatcherInfoEventState {
      public String eventPackage = "";
      public long expiresTimeMs;
      public String mimeType = "";
      public String mimeSubType = "";
      public WatcherInformation watcherInformation;
   }

   public static class WatcherInfoEvents {
      public static class NewSubscriptionEvent {
      }

      public static class SubscriptionStateChangedEvent {
         public int subscriptionState;
      }

      public static class SubscriptionEndedEvent {
         public int endReason;
      }

      public static class IncomingWatcherInfoEvent {
         public WatcherInfoEventState watcherInfoEventState;
      }

      public static class NotifyWatcherInfoSuccessEvent {
      }

      public static class NotifyWatcherInfoFailureEvent {
         public int sipResponseCode;
      }

      public static class ErrorEvent {
         public String errorText = "";
      }
   }
}
