// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppPushNotificationApi;
import com.rendator.sdk.pb.PushNotification.PushNotificationEvents;

public interface PushNotificationHandler {
   void onPushRegistrationSuccess(XmppPushNotificationApi api, PushNotificationEvents.PushRegistrationSuccessEvent event);

   void onPushRegistrationFailure(XmppPushNotificationApi api, PushNotificationEvents.PushRegistrationFailureEvent event);
}
