// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.List;

/** The cloud connector's connection states and events. */
public class CloudConnector {
   public enum ServiceConnectionStatus {
      ServiceConnectionStatus_Disconnected, ServiceConnectionStatus_Connecting, ServiceConnectionStatus_Authenticating,
      ServiceConnectionStatus_Connected, ServiceConnectionStatus_Disconnecting, ServiceConnectionStatus_ConnFailure,
      ServiceConnectionStatus_AuthFailure
   }

   public static class ServiceDescription {
      public final String region;
      public final String service;

      public ServiceDescription(String region, String service) {
         this.region = region;
         this.service = service;
      }
   }

   public static class ServiceConnectionStatusEvent {
      public final ServiceConnectionStatus connectionStatus;
      public final PushNotification.AuthToken authToken;
      public final List<ServiceDescription> serviceDescriptions;

      public ServiceConnectionStatusEvent(ServiceConnectionStatus connectionStatus, PushNotification.AuthToken authToken, List<ServiceDescription> serviceDescriptions) {
         this.connectionStatus = connectionStatus;
         this.authToken = authToken;
         this.serviceDescriptions = serviceDescriptions;
      }
   }

   public static class OnServiceConnectionStatusChanged {
      public final ServiceConnectionStatusEvent serviceConnectionStatusEvent;

      public OnServiceConnectionStatusChanged(ServiceConnectionStatusEvent serviceConnectionStatusEvent) {
         this.serviceConnectionStatusEvent = serviceConnectionStatusEvent;
      }
   }

   public static class OnAddUserResponse {
      public final boolean success;
      public final String errorDetails;

      public OnAddUserResponse(boolean success, String errorDetails) {
         this.success = success;
         this.errorDetails = errorDetails;
      }
   }
}
