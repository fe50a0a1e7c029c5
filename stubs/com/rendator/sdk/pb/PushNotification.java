// Stands in for the native calling SDK (com.rendator.sdk.pb.PushNotification), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class PushNotification {
   public static class AuthToken {
   }
   public static class PushNotificationEvents {
      public static class PushRegistrationFailureEvent {
      }
      public static class PushRegistrationSuccessEvent {
      }
   }
}
