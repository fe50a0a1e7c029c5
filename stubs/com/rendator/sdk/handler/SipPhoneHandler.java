// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPhone;
import com.rendator.sdk.pb.Phone;

public interface SipPhoneHandler {
   void onErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneErrorEvent event);

   void onLogEvent(SipPhone phone, Phone.PhoneEvents.PhoneLogEvent event);

   void onLicensingErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneLicensingErrorEvent event);

   class SipPhoneHandlerAdapter implements SipPhoneHandler {
      @Override public void onErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneErrorEvent event) {}

      @Override public void onLogEvent(SipPhone phone, Phone.PhoneEvents.PhoneLogEvent event) {}

      @Override public void onLicensingErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneLicensingErrorEvent event) {}
   }
}
