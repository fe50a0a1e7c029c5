/*
 * One predicate over an account, written as a lambda or method reference as AccountsFilter does.
 */
package com.lanvino.common.controller.accounts_old;

import android.support.annotation.NonNull;

/**
 * A test a legacy account passes or not.
 */
public interface IAccountsFilter {
	boolean pass(@NonNull Account account);
}
