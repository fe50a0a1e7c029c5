/*
 * A single callback that reports an account's new status together with its SDK account and the raw
 * status type, error code and error message as the SDK gave them.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.rendator.sdk.SipAccount;

/**
 * Told by the registration of an SDK account when the account's status changes, with the SDK's
 * status type and error.
 */
public interface IRegistrationManagerObserver {

    void onAccountStatusChanged(Account account, SipAccount sipAccount, EAccountStatus newStatus,
                                int statusType, int errorCode, String errorMessage);
}
