// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipGenbandSopiHandler;
import com.rendator.sdk.pb.Genbandsopi;
import com.rendator.sdk.pb.Genbandsopi.GenbandSopiEvents;

import java.util.List;

/** Clients of the personal address-book service of one phone; the answers reach the handlers. */
public class SipGenbandSopiApi extends ApiModule<SipGenbandSopiHandler> {
   static final String MODULE = "sopi";

   private SipGenbandSopiApi(SipPhone phone) {
      super(phone, MODULE);
   }

   public static SipGenbandSopiApi get(SipPhone phone) {
      return phone.module(SipGenbandSopiApi.class, SipGenbandSopiApi::new);
   }

   public List<SipGenbandSopiHandler> getHandlers() {
      return handlers;
   }

   /** Names the SIP account whose subscriptions carry the service's notifications. */
   public void setSubscriptionHandler(int accountHandle) {
      send("setSubscriptionAccount", accountHandle);
   }

   public int createClient(Genbandsopi.GenbandSopiClientSettings settings) {
      return send("create", 0, settings).handle;
   }

   public void destroy(int client) {
      send("destroy", client);
   }

   public void subscribe(int client, int accountHandle) {
      send("subscribe", client, accountHandle);
   }

   public void unsubscribe(int client) {
      send("unsubscribe", client);
   }

   public void requestAddressBook(int client) {
      send("requestAddressBook", client);
   }

   public void addAddressBookEntry(int client, Genbandsopi.AddressBookEntry entry) {
      send("putEntry", client, entry.getNickName(), entry);
   }

   public void updateAddressBookEntry(int client, String nickName, Genbandsopi.AddressBookEntry entry) {
      send("putEntry", client, nickName, entry);
   }

   public void deleteAddressBookEntry(int client, String nickName) {
      send("deleteEntry", client, nickName);
   }

   public void searchGlobalDirectory(int client, String search, int maxResults) {
      send("search", client, search, maxResults);
   }

   @Override
   protected void deliver(SipGenbandSopiHandler handler, int handle, Object event) {
      if (event instanceof GenbandSopiEvents.PersonalAddressBookUpdated) {
         handler.onPersonalAddressBookUpdated(this, (GenbandSopiEvents.PersonalAddressBookUpdated) event);
      } else if (event instanceof GenbandSopiEvents.GlobalAddressBookSearchResult) {
         handler.onGlobalAddressBookSearchResult(this, (GenbandSopiEvents.GlobalAddressBookSearchResult) event);
      } else if (event instanceof GenbandSopiEvents.onErrorEvent) {
         handler.onError(this, (GenbandSopiEvents.onErrorEvent) event);
      }
   }
}
