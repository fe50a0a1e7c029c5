/*
 * Callbacks of the legacy accounts controller: a status change with a flag for IM status, new
 * voicemail counts, a new primary account, and a batch of changes described by AccountsChangeInfo.
 */
package com.lanvino.common.controller.accounts_old;

import com.lanvino.common.controller.IRealCtrlObserver;

/**
 * Told by the legacy accounts controller about changes of the accounts.
 */
public interface IAccountsCtrlObserver extends IRealCtrlObserver {

    void onAccountStatusChanged(Account account, boolean imStatusChanged);

    void onAccountVMNumberChanged(VoiceMail voiceMailInfo);

    void onPrimaryAccountChanged(Account account);

    void onAccountsChanged(AccountsChangeInfo changes);
}
