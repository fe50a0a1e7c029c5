// Stands in for the native calling SDK (com.rendator.sdk.pb.CloudConnector), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class CloudConnector {
   public static class OnAddUserResponse {
   }
   public static class OnServiceConnectionStatusChanged {
   }
   public enum ServiceConnectionStatus {
      ServiceConnectionStatus_AuthFailure, ServiceConnectionStatus_Authenticating, ServiceConnectionStatus_ConnFailure, ServiceConnectionStatus_Connected, ServiceConnectionStatus_Connecting, ServiceConnectionStatus_Disconnected, ServiceConnectionStatus_Disconnecting;
   }
}
