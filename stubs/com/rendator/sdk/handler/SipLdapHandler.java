// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipLdapApi;
import com.rendator.sdk.pb.Ldap;

public interface SipLdapHandler {
   void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent event);

   void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent event);

   void onError(SipLdapApi api, Ldap.onErrorEvent event);

   class SipLdapHandlerAdapter implements SipLdapHandler {
      @Override public void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent event) {}

      @Override public void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent event) {}

      @Override public void onError(SipLdapApi api, Ldap.onErrorEvent event) {}
   }
}
