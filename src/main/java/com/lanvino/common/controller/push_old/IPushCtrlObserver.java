/*
 * Extends IRealCtrlObserver with three callbacks: the push test's outcome as a success flag and
 * description, a per-account status change from the nested enum, and a shutdown request.
 */
package com.lanvino.common.controller.push_old;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.accounts_old.Account;

/**
 * Told by the legacy push controllers about the push test, the push server's accounts and a
 * shutdown push asked for.
 */
public interface IPushCtrlObserver extends IRealCtrlObserver {

    /** What the push server did with an account. */
    enum EStrettoAccountStatus {
        /**
         * Four outcomes in pairs: account created or deleted, and push registered or unregistered.
         */
        StrettoAccountCreated,
        StrettoAccountDeleted,
        StrettoAccountPushRegistered,
        StrettoAccountPushUnregistered
    }

    void onPushTestStatus(boolean success, String description);

    void onStrettoAccountStatusChange(Account account, EStrettoAccountStatus status);

    void onPushInitiatedShutdown();
}
