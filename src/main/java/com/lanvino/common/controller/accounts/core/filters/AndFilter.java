/*
 * Builds one filter from many, testing them in the given order and stopping at the first refusal.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

/**
 * Passes an account that passes every one of the filters; with no filter, every account passes.
 */
public class AndFilter {

	public static IAccountsFilter get(@NonNull final IAccountsFilter... filters) {
		return account -> {
			// For example, with filters a and b, an account that a refuses is never shown to b.
			for (IAccountsFilter filter : filters)
				if (!filter.pass(account))
					return false;
			return true;
		};
	}
}
