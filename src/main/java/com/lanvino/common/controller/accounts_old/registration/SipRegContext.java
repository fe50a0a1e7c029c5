/*
 * Holds the account's SDK SipAccount. It is built through RegManager.newAccountSdk on the first
 * enable unless setSdkAccount supplied one, later enables reuse it, and a disable before any
 * exists only logs.
 */
package com.lanvino.common.controller.accounts_old.registration;

import com.lanvino.common.util.Log;
import com.rendator.sdk.SipAccount;

/**
 * Registration context of a SIP account.
 */
public class SipRegContext extends RegContext {

    private static final String LOG_TAG = "SipRegContext";

    private SipAccount mSdkAccount;

    public SipRegContext(RegManager regManager) {
        super(regManager);
    }

    public void setSdkAccount(SipAccount sdkAccount) {
        mSdkAccount = sdkAccount;
    }

    @Override
    public void enableSdkAccount() {
        if (mSdkAccount == null) {
            Log.d(LOG_TAG, "enableSdkAccount - creating the SDK account");
            // Kept once built, so each context makes the SDK account at most once unless
            // setSdkAccount replaces it.
            mSdkAccount = getRegManager().newAccountSdk(getAccount());
        }
        mSdkAccount.enable();
    }

    @Override
    public void disableSdkAccount() {
        if (mSdkAccount != null) {
            mSdkAccount.disable();
        } else {
            Log.d(LOG_TAG, "disableSdkAccount - SipAccount not found");
        }
    }
}
