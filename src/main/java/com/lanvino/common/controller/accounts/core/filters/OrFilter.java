/*
 * Builds one filter from many, testing them in order and stopping at the first filter that passes.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

/**
 * Passes an account that passes at least one of the filters; with no filter, no account passes.
 */
public class OrFilter {

	public static IAccountsFilter get(@NonNull final IAccountsFilter... filters) {
		return account -> {
			// For example, with filters a and b, an account that a passes is accepted without b
			// ever being called.
			for (IAccountsFilter filter : filters)
				if (filter.pass(account))
					return true;
			return false;
		};
	}
}
