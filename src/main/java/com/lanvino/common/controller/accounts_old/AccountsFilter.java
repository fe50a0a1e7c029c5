/*
 * Ready-made IAccountsFilter instances: SIP passes accounts of type Sip, and ENABLED passes
 * accounts whose applied Enabled setting is true, so it ignores a change still staged.
 */
package com.lanvino.common.controller.accounts_old;

import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * Filters of the legacy accounts.
 */
public class AccountsFilter {

	public static final IAccountsFilter SIP = account -> account.getType() == EAccountType.Sip;
	public static final IAccountsFilter ENABLED = Account::isEnabled;
}
