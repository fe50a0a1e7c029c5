package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

/**
 * Receives the accounts added, removed or changed, and changes of the primary account.
 */
public interface IAccountsChangeObserver {
	void onAccountsChanged(@NonNull AccountsChangeInfo changes);
}
