// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.CloudConnectorHandler;
import com.rendator.sdk.pb.CloudConnector;

/**
 * Connections to cloud services of one phone. Each service connected is reached through a phone
 * of its own.
 */
public class CpCloudConnectorApi extends ApiModule<CloudConnectorHandler> {
   static final String MODULE = "cloud";

   private CpCloudConnectorApi(SipPhone phone) {
      super(phone, MODULE);
   }

   public static CpCloudConnectorApi get(SipPhone phone) {
      return phone.module(CpCloudConnectorApi.class, CpCloudConnectorApi::new);
   }

   public int CreateCloudConnector() {
      return send("create", 0).handle;
   }

   public void DestroyCloudConnector(int connector) {
      send("destroy", connector);
   }

   public void SetConnectionSettings(int connector, String username, String password, String region, String authUrl, String orchestrationUrl) {
      send("settings", connector, username, password, region, authUrl, orchestrationUrl);
   }

   public void RequestService(int connector, String region, String service) {
      send("requestService", connector, region, service);
   }

   /** Asks the authentication server at url to add the user; the answer comes as OnAddUserResponse. */
   public void AddUser(int connector, String username, String password, String url) {
      send("addUser", connector, username, password, url);
   }

   public void ConnectToServices(int connector) {
      send("connect", connector);
   }

   public void DisconnectService(int connector, String region, String service) {
      send("disconnectService", connector, region, service);
   }

   /** The phone through which a connected service is reached, or null if it is not connected. */
   public SipPhone GetPhoneForService(int connector, String region, String service) {
      return (SipPhone) send("phoneForService", connector, region, service).value;
   }

   @Override
   protected void deliver(CloudConnectorHandler handler, int handle, Object event) {
      if (event instanceof CloudConnector.OnServiceConnectionStatusChanged) {
         handler.onServiceConnectionStatusChanged(this, (CloudConnector.OnServiceConnectionStatusChanged) event);
      } else if (event instanceof CloudConnector.OnAddUserResponse) {
         handler.onAddUserResponse(this, (CloudConnector.OnAddUserResponse) event);
      }
   }
}
