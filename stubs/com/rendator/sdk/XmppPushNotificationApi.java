// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.PushNotificationHandler;
import com.rendator.sdk.pb.PushNotification.PushNotificationEvents;

/** The push-notification service: devices registered with their push token get an endpoint id. */
public class XmppPushNotificationApi extends ApiModule<PushNotificationHandler> {
   static final String MODULE = "pushNotification";
   static final String SERVICE_ID = "pushnotificationendpoint";

   private XmppPushNotificationApi(SipPhone phone) {
      super(phone, MODULE);
   }

   public static XmppPushNotificationApi get(SipPhone phone) {
      return phone.module(XmppPushNotificationApi.class, XmppPushNotificationApi::new);
   }

   public String GetServiceId() {
      return SERVICE_ID;
   }

   public long CreateDevice() {
      return send("createDevice", 0).handle;
   }

   public void RegisterDevice(long device, int pushNetworkType, String pushToken, String applicationId) {
      send("registerDevice", (int) device, pushNetworkType, pushToken, applicationId);
   }

   @Override
   protected void deliver(PushNotificationHandler handler, int handle, Object event) {
      if (event instanceof PushNotificationEvents.PushRegistrationSuccessEvent) {
         handler.onPushRegistrationSuccess(this, (PushNotificationEvents.PushRegistrationSuccessEvent) event);
      } else if (event instanceof PushNotificationEvents.PushRegistrationFailureEvent) {
         handler.onPushRegistrationFailure(this, (PushNotificationEvents.PushRegistrationFailureEvent) event);
      }
   }
}
