// Stands in for the native calling SDK (com.rendator.sdk.pb.nano.Watcherinfo), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb.nano;

public class Watcherinfo {
   public static class Watcher {
   }
   public static class WatcherInfoEventState {
   }
   public static class WatcherInfoEventSubscriptionSettings {
   }
   public static class WatcherInfoEvents {
      public static class ErrorEvent {
      }
      public static class IncomingWatcherInfoEvent {
      }
      public static class NewSubscriptionEvent {
      }
      public static class NotifyWatcherInfoFailureEvent {
      }
      public static class NotifyWatcherInfoSuccessEvent {
      }
      public static class SubscriptionEndedEvent {
      }
      public static class SubscriptionStateChangedEvent {
      }
   }
   public static class WatcherInformation {
   }
   public static class WatcherList {
   }
}
