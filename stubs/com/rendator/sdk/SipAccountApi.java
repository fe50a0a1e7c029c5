// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Creates and removes the SIP accounts of one phone, and routes their events to them. */
public class SipAccountApi implements HandlerDispatcher.ModuleDispatcher {
   static final String MODULE = "account";

   private final SipPhone phone;
   private final Map<Integer, SipAccount> accounts = new HashMap<>();

   private SipAccountApi(SipPhone phone) {
      this.phone = phone;
      HandlerDispatcher.register(this);
   }

   public static SipAccountApi get(SipPhone phone) {
      return phone.module(SipAccountApi.class, SipAccountApi::new);
   }

   SipPhone getPhone() {
      return phone;
   }

   Message.Result send(String op, int handle, Object... args) {
      Message.Api api = new Message.Api();
      api.phoneHandle = phone.handle();
      api.module = MODULE;
      api.op = op;
      api.handle = handle;
      api.args = args;
      return SipSdk.send(api);
   }

   public synchronized SipAccount newAccount(Account.AccountSettings settings) {
      SipAccount account = new SipAccount(this, send("create", 0, settings.getNano()).handle);
      accounts.put(account.handle(), account);
      return account;
   }

   public synchronized void removeAccount(SipAccount account) {
      send("destroy", account.handle());
      accounts.remove(account.handle());
   }

   synchronized SipAccount getAccount(int handle) {
      return accounts.get(handle);
   }

   /**
    * Reads the SIP accounts of a provisioning response: {"sipAccount": [{"username": ..,
    * "domain": .., "password": .., "outboundProxy": .., "sipTransportType": .., "requiredCertPublicKeys": [..]}]}.
    */
   public void decodeProvisioningResponse(String json, List<Account.AccountSettings> accounts) {
      try {
         JSONArray array = new JSONObject(json).optJSONArray("sipAccount");
         for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            Account.AccountSettings settings = new Account.AccountSettings();
            settings.setUsername(entry.optString("username"));
            settings.setDomain(entry.optString("domain"));
            settings.setPassword(entry.optString("password"));
            settings.setOutboundProxy(entry.optString("outboundProxy"));
            settings.setSipTransportType(entry.optInt("sipTransportType"));
            JSONArray keys = entry.optJSONArray("requiredCertPublicKeys");
            String[] required = new String[keys == null ? 0 : keys.length()];
            for (int k = 0; k < required.length; k++) {
               required[k] = keys.getString(k);
            }
            settings.setRequiredCertPublicKeys(required);
            accounts.add(settings);
         }
      } catch (JSONException e) {
         Log.e("SipAccountApi", "Bad provisioning response: " + e.getMessage());
      }
   }

   @Override
   public void dispatch(Message.Events events) {
      if (MODULE.equals(events.module) && events.phoneHandle == phone.handle()) {
         SipAccount account = getAccount(events.handle);
         if (account != null) {
            account.deliver(events.event);
         }
      }
   }
}
