// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Server conferences of one SIP account. A conference is itself a conversation of the account, to
 * the conference factory, so its events reach the account's conversation handlers.
 */
public class SipConferenceApi {
   private static final Map<SipAccount, SipConferenceApi> apis = new HashMap<>();

   private final SipAccount account;
   private final Map<Integer, SipConference> conferences = new HashMap<>();

   private SipConferenceApi(SipAccount account) {
      this.account = account;
   }

   public static SipConferenceApi get(SipAccount account) {
      synchronized (apis) {
         SipConferenceApi api = apis.get(account);
         if (api == null) {
            api = new SipConferenceApi(account);
            apis.put(account, api);
         }
         return api;
      }
   }

   public SipAccount getAccount() {
      return account;
   }

   public synchronized SipConference newConference() {
      SipConference conference = new SipConference(this, SipConversationApi.get(account).newConversation());
      conferences.put(conference.handle(), conference);
      return conference;
   }

   public synchronized SipConference getConference(int handle) {
      SipConference conference = conferences.get(handle);
      if (conference == null) {
         conference = new SipConference(this, SipConversationApi.get(account).getConversation(handle));
         conferences.put(handle, conference);
      }
      return conference;
   }
}
