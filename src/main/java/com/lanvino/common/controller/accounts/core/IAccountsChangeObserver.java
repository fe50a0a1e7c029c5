/*
 * Single callback through which changes to the account list arrive as one AccountsChangeInfo.
 */
package com.lanvino.common.controller.accounts.core;

/**
 * Receives the accounts added, removed or changed, and changes of the primary account.
 */
public interface IAccountsChangeObserver {
	void onAccountsChanged(AccountsChangeInfo changes);
}
