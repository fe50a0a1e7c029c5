// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipGenbandSopiApi;
import com.rendator.sdk.pb.Genbandsopi.GenbandSopiEvents;

public interface SipGenbandSopiHandler {
   int onPersonalAddressBookUpdated(SipGenbandSopiApi api, GenbandSopiEvents.PersonalAddressBookUpdated event);

   int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi api, GenbandSopiEvents.PersonalAddressBookGroupsUpdated event);

   int onGetAuthorizedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetAuthorizedUsers event);

   int onGetBannedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetBannedUsers event);

   int onGetPoliteBlockedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetPoliteBlockedUsers event);

   int onGlobalAddressBookSearchResult(SipGenbandSopiApi api, GenbandSopiEvents.GlobalAddressBookSearchResult event);

   int onError(SipGenbandSopiApi api, GenbandSopiEvents.onErrorEvent event);
}
