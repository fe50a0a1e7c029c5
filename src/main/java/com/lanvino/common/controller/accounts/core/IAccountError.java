/*
 * Describes an account error as three parts: a code, a text built on demand from a Context and the
 * account's data, and the action that caused it.
 */
package com.lanvino.common.controller.accounts.core;

import android.content.Context;

/**
 * An error of an account: a code, a text for the user and the action it came from.
 */
public interface IAccountError {

	/**
	 * The action on the account that raised the error.
	 */
	enum EAccountErrorSource {
		ActionCreate,
		ActionUpdate,
		ActionEnable,
		ActionDisable,
		ActionDelete
	}

	int getCode();

	/**
	 * The text shown to the user; the account data fills in names where the text needs them.
	 */
	String getMessage(Context context, AccountData accountData);

	/**
	 * May be null: RegistrationChannelError returns null here, so callers must not assume an
	 * action is set.
	 */
	EAccountErrorSource getSource();
}
