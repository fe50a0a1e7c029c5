/*
 * Base of the per-type registration contexts, handed as Metadata to the statechart's actions. The
 * manager is fixed at construction, but the account is set afterwards. Subclasses build their SDK
 * account from getAccount() on the first enableSdkAccount, so setAccount should come first.
 */
package com.lanvino.common.controller.accounts_old.registration;

import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.util.statecharts.Metadata;

/**
 * The data of one account's registration statechart, handed to its actions: the manager that
 * builds the SDK accounts and the account being registered.
 */
public abstract class RegContext implements Metadata {

    private final RegManager mRegManager;
    private Account mAccount;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    RegContext(RegManager regManager) {
        mRegManager = regManager;
    }

    public RegManager getRegManager() {
        return mRegManager;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    /** Enables the SDK account, building it first when the account has none yet. */
    public abstract void enableSdkAccount();

    /** Disables the SDK account, which unregisters it; does nothing without one. */
    public abstract void disableSdkAccount();
}
