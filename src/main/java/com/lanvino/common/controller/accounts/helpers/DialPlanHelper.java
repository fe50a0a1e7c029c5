/*
 * Applies an account's ProvisioningDialPlan setting to a dialled number, and falls back to the
 * number as given whenever there is nothing to apply.
 */
package com.lanvino.common.controller.accounts.helpers;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.Optional;

/**
 * Rewrites a number with the dial plan provisioned for the account it is dialled from.
 */
public class DialPlanHelper {

	/**
	 * The number as the account's provisioned dial plan transforms it; unchanged when there is no
	 * account, no plan, or no pattern of the plan matches.
	 */
	public static String applyDialPlan(String number, @Nullable Account account) {
		// An empty or null number is returned as it came, without reading the account.
		if (account == null || TextUtils.isEmpty(number))
			return number;
		String dialPlan = account.getStr(EAccountSetting.ProvisioningDialPlan);
		if (TextUtils.isEmpty(dialPlan))
			return number;
		// A new ProvisioningDialPlan is built from the setting on every call; an empty Optional
		// means no pattern matched.
		Optional<ProvisioningDialPlan.AppliedPlan> applied = new ProvisioningDialPlan(dialPlan).apply(number);
		return applied.getHasValue() ? applied.getValue().number : number;
	}
}
