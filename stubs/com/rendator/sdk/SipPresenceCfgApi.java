// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** Presence configuration shared by the SIP accounts of one phone. */
public class SipPresenceCfgApi {
   /** How SIP presence is carried: 0 subscriptions to each contact, 1 through the address-book service. */
   public int sipPresenceModel;

   private SipPresenceCfgApi(SipPhone phone) {
   }

   public static SipPresenceCfgApi get(SipPhone phone) {
      return phone.module(SipPresenceCfgApi.class, SipPresenceCfgApi::new);
   }
}
