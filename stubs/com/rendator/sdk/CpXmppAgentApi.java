// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.PushNotification;

/** The XMPP agent service: it watches XMPP accounts and pushes their messages to an endpoint. */
public class CpXmppAgentApi {
   static final String MODULE = "xmppAgent";
   static final String SERVICE_ID = "xmppagent";

   private final SipPhone phone;

   private CpXmppAgentApi(SipPhone phone) {
      this.phone = phone;
   }

   public static CpXmppAgentApi get(SipPhone phone) {
      return phone.module(CpXmppAgentApi.class, CpXmppAgentApi::new);
   }

   private Message.Result send(String op, int handle, Object... args) {
      Message.Api api = new Message.Api();
      api.phoneHandle = phone.handle();
      api.module = MODULE;
      api.op = op;
      api.handle = handle;
      api.args = args;
      return SipSdk.send(api);
   }

   public String GetServiceId() {
      return SERVICE_ID;
   }

   public long CreatePushNotificationDevice(PushNotification.AuthToken token) {
      return send("createDevice", 0, token).handle;
   }

   public void RegisterForPushNotifications(long device, int xmppAccountHandle, String endpointId, String applicationId) {
      send("register", (int) device, xmppAccountHandle, endpointId);
   }

   public void UnregisterForPushNotifications(long device) {
      send("unregister", (int) device);
   }
}
