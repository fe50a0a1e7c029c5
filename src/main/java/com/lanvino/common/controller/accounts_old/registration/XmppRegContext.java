/*
 * Holds the account's SDK XmppAccount. It is built through RegManager.newXmppAccountSdk on the
 * first enable unless setSdkAccount supplied one, later enables reuse it, and a disable before any
 * exists only logs.
 */
package com.lanvino.common.controller.accounts_old.registration;

import com.lanvino.common.util.Log;
import com.rendator.sdk.XmppAccount;

/**
 * Registration context of an XMPP account.
 */
public class XmppRegContext extends RegContext {

    private static final String LOG_TAG = "XmppRegContext";

    private XmppAccount mSdkAccount;

    public XmppRegContext(RegManager regManager) {
        super(regManager);
    }

    public void setSdkAccount(XmppAccount sdkAccount) {
        mSdkAccount = sdkAccount;
    }

    @Override
    public void enableSdkAccount() {
        if (mSdkAccount == null) {
            Log.d(LOG_TAG, "enableSdkAccount - creating the SDK account");
            // Kept once built, so each context makes the SDK account at most once unless
            // setSdkAccount replaces it.
            mSdkAccount = getRegManager().newXmppAccountSdk(getAccount());
        }
        mSdkAccount.enable();
    }

    @Override
    public void disableSdkAccount() {
        if (mSdkAccount != null) {
            mSdkAccount.disable();
        } else {
            Log.d(LOG_TAG, "disableSdkAccount - XmppAccount not found");
        }
    }
}
