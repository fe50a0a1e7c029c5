/*
 * Adds account-based rules to the phone call screen presenter. Transfer is disabled when the base
 * presenter disables it or the resolved account has the Genband transfer-disable setting. The
 * answer button is hidden when FriendUtils reports CCCD enabled for that account.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter;

public class GenbandCallPhonePresenter extends CallPhoneScreenPresenter {

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}


	@Override
	public boolean isTransferDisabled() {
		Account primaryAccount = getPrimaryAccount();
		return super.isTransferDisabled() || (primaryAccount != null && primaryAccount.getBool(EAccountSetting.GenbandAccDisableCallTransfer));
	}

	/**
	 * Prefers the primary account and falls back to the account of the most important call.
	 * Returns null when neither gives an account.
	 */
	public Account getPrimaryAccount() {
		Account primaryAccount = getAccounts().getPrimaryAccount();
		if (primaryAccount == null) {
			CallInfo call = getMostImportantCall();
			if (call != null) {
				primaryAccount = getAccounts().getAccount(call.getAccountId());
			}
		}
		return primaryAccount;
	}
	
	public boolean shouldHideAnswerButton() {
		return FriendUtils.isCCCDEnabledForAccount(getPrimaryAccount(), getContext());
	}
}
