/*
 * Callback for voicemail count changes. The account is passed so the observer can query IMwi for
 * just that account.
 */
package com.lanvino.common.controller.accounts.core.mwi;

import com.lanvino.common.controller.accounts.core.Account;

/**
 * Told when the voicemail counts of an account change.
 */
public interface IMwiObserver {
	void onMwiCountChanged(Account account);
}
