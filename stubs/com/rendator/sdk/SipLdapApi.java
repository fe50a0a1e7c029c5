// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipLdapHandler;
import com.rendator.sdk.pb.Ldap;

/** LDAP directory clients of one phone; connection states, results and errors reach the handlers. */
public class SipLdapApi extends ApiModule<SipLdapHandler> {
   static final String MODULE = "ldap";

   private SipLdapApi(SipPhone phone) {
      super(phone, MODULE);
   }

   public static SipLdapApi get(SipPhone phone) {
      return phone.module(SipLdapApi.class, SipLdapApi::new);
   }

   public int CreateClient() {
      return send("create", 0).handle;
   }

   public void ApplySettings(int client, Ldap.LdapClientSettings settings) {
      send("settings", client, settings);
   }

   public void SetDataMap(int client, Ldap.LdapDataMap dataMap) {
      send("dataMap", client, dataMap);
   }

   public void Connect(int client) {
      send("connect", client);
   }

   public void Disconnect(int client) {
      send("disconnect", client);
   }

   public void Search(int client, String filter, String rootDN, Ldap.LdapSearchScope scope, int timeoutSeconds, int maxResults, boolean attributesOnly) {
      send("search", client, filter, rootDN, scope, maxResults);
   }

   @Override
   protected void deliver(SipLdapHandler handler, int handle, Object event) {
      if (event instanceof Ldap.onLdapDataEvent) {
         handler.onLdapData(this, (Ldap.onLdapDataEvent) event);
      } else if (event instanceof Ldap.onStateChangedEvent) {
         handler.onStateChanged(this, (Ldap.onStateChangedEvent) event);
      } else if (event instanceof Ldap.onErrorEvent) {
         handler.onError(this, (Ldap.onErrorEvent) event);
      }
   }
}
