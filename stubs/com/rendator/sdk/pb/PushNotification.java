// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

/** Push-notification credentials and the endpoint registration events. */
public class PushNotification {
   /** The token the cloud connector hands out once connected; push services are reached with it. */
   public static class AuthToken {
      public final String token;

      public AuthToken(String token) {
         this.token = token;
      }
   }

   public static class PushNotificationEvents {
      public static class PushRegistrationSuccessEvent {
         public final long endpointHandle;
         public final String endpointId;

         public PushRegistrationSuccessEvent(long endpointHandle, String endpointId) {
            this.endpointHandle = endpointHandle;
            this.endpointId = endpointId;
         }
      }

      public static class PushRegistrationFailureEvent {
         public final long endpointHandle;

         public PushRegistrationFailureEvent(long endpointHandle) {
            this.endpointHandle = endpointHandle;
         }
      }
   }
}
