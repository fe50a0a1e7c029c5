package com.lanvino.common.controller.accounts.core.filters;

/**
 * A filter that temporary accounts are also tested against, not only stored ones.
 */
public interface IAccountsFilterWithTemporaryAccounts extends IAccountsFilter {
}
