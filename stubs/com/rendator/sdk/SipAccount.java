// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One SIP account: its settings and registration live in the stack under its handle. */
public class SipAccount {
   private final SipAccountApi api;
   private final int handle;
   private final List<SipAccountHandler> handlers = new CopyOnWriteArrayList<>();

   SipAccount(SipAccountApi api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public int handle() {
      return handle;
   }

   public SipPhone getPhone() {
      return api.getPhone();
   }

   public void addHandler(SipAccountHandler handler) {
      if (!handlers.contains(handler)) {
         handlers.add(handler);
      }
   }

   public void removeHandler(SipAccountHandler handler) {
      handlers.remove(handler);
   }

   /** The settings in use now, or null once the account is removed. */
   public Account.AccountSettings getSettings() {
      return getSettings(0);
   }

   /** The settings configured for one transport (1 wifi, 2 cellular; 0 the default ones), or null if none were. */
   public Account.AccountSettings getSettings(int transport) {
      Object nano = api.send("getSettings", handle, transport).value;
      return nano == null ? null : new Account.AccountSettings((com.rendator.sdk.pb.nano.Account.AccountSettings) nano);
   }

   public void configureDefaultAccountSettings(Account.AccountSettings settings) {
      api.send("configure", handle, settings.getNano(), 0);
   }

   public void configureTransportAccountSettings(Account.AccountSettings settings, int transport) {
      api.send("configure", handle, settings.getNano(), transport);
   }

   public void applySettings() {
      api.send("applySettings", handle);
   }

   public void enable() {
      api.send("enable", handle);
   }

   public void disable() {
      api.send("disable", handle);
   }

   public void addRestrictedNetwork(int transport) {
      api.send("restrictNetwork", handle, transport, true);
   }

   public void removeRestrictedNetwork(int transport) {
      api.send("restrictNetwork", handle, transport, false);
   }

   void deliver(Object event) {
      for (SipAccountHandler handler : handlers) {
         if (event instanceof Account.AccountEvents.AccountStatusChangedEvent) {
            handler.onSipAccountStatusChangedEvent(this, (Account.AccountEvents.AccountStatusChangedEvent) event);
         } else if (event instanceof Account.AccountEvents.AccountAdornmentEvent) {
            handler.onAccountAdornmentEvent(this, (Account.AccountEvents.AccountAdornmentEvent) event);
         }
      }
   }
}
