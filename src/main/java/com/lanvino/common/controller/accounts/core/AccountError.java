/*
 * Pairs an error kind with the account action that raised it. The message is looked up from the
 * kind's string resource alone.
 */
package com.lanvino.common.controller.accounts.core;

import android.content.Context;

/**
 * An error raised by an action on the accounts (create, update, enable, disable, delete).
 */
public class AccountError implements IAccountError {

	private final EAccountError mError;
	private final EAccountErrorSource mSource;

	public AccountError(EAccountError error, EAccountErrorSource source) {
		mError = error;
		mSource = source;
	}

	/**
	 * The position of the error in EAccountError.
	 */
	@Override
	public int getCode() {
		// Depends on declaration order, so reordering or inserting constants in EAccountError
		// changes the codes reported and logged.
		return mError.ordinal();
	}

	@Override
	public String getMessage(Context context, AccountData accountData) {
		return context.getString(mError.getMessageId());
	}

	@Override
	public EAccountErrorSource getSource() {
		return mSource;
	}
}
