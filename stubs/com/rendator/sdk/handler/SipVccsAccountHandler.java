// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.pb.VccsAccount.VccsAccountStateChangedEvent;

public interface SipVccsAccountHandler {
   void onVccsAccountStateChangedEvent(SipVccsAccountApi api, VccsAccountStateChangedEvent event);
}
