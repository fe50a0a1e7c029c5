/*
 * Maps each account error to the string resource shown to the user. The resource id is fixed per
 * constant when the enum loads and never changes.
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.StringRes;

import com.lanvino.common.R;

/**
 * Errors an action on the accounts can end with, each with its text.
 */
public enum EAccountError {
	AccountNotFound(R.string.tAccountNotFound),
	MaxAccountsReached(R.string.tMaxAccountsReached),
	EmptyMandatoryField(R.string.tEmptyMandatoryField),
	LicenseCheckFailed(R.string.tLicenseCheckFailed);

	@StringRes
	private final int mMessageId;

	EAccountError(@StringRes int messageId) {
		mMessageId = messageId;
	}

	/**
	 * Package-private, so only code in the core package turns these constants into text.
	 */
	@StringRes
	int getMessageId() {
		return mMessageId;
	}
}
