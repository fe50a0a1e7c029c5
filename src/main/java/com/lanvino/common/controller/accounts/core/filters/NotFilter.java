/*
 * Wraps one filter and inverts its answer; NotFilter.get(NotFilter.get(f)) passes the same
 * accounts as f.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

/**
 * Passes exactly the accounts the filter refuses.
 */
public class NotFilter {

	public static IAccountsFilter get(@NonNull final IAccountsFilter filter) {
		return account -> !filter.pass(account);
	}
}
