/*
 * Single test that every account filter implements, so filters compose through AndFilter, OrFilter
 * and NotFilter.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;

/**
 * A test an account passes or not.
 */
public interface IAccountsFilter {
	boolean pass(@NonNull Account account);
}
