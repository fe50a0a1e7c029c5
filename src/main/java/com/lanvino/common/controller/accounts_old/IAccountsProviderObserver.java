/*
 * The provider's two callbacks: one account's status changed, or accounts were added, removed or
 * updated as AccountsChangeInfo describes.
 */
package com.lanvino.common.controller.accounts_old;

/**
 * Told by the accounts provider when the accounts or the status of one change.
 */
public interface IAccountsProviderObserver {

    void onAccountStatusChanged(Account account);

    void onAccountsChanged(AccountsChangeInfo changes);
}
