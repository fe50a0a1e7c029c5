// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipAccount;
import com.rendator.sdk.pb.Account;

public interface SipAccountHandler {
   void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event);

   void onAccountAdornmentEvent(SipAccount account, Account.AccountEvents.AccountAdornmentEvent event);

   class SipAccountHandlerAdapter implements SipAccountHandler {
      @Override public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event) {}

      @Override public void onAccountAdornmentEvent(SipAccount account, Account.AccountEvents.AccountAdornmentEvent event) {}
   }
}
