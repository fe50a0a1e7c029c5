/*
 * Adds account-based rules to the tablet call coordinator presenter. It hides and disables the
 * incoming-call answer button when CCCD is enabled for the primary account. It forwards
 * GENBAND_REQUEST_DIALOG coordinated events as FIRE_TO_CALL_MODE_SCREEN with the same bundle. It
 * disables transfer when the account setting asks for it. Account lookup uses only the primary
 * account, with no fallback to the call's account.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.CallTabletCoordinatorPresenter;

public class GenbandCallTabletCoordinatorPresenter extends CallTabletCoordinatorPresenter {


	public enum Events implements IPresenterEventTypeEnum {
		FIRE_TO_CALL_MODE_SCREEN
	}

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}


	@Override
	protected void updateViewProperties(@IdRes int id) {
		// The base properties are set first so the answer-button rules below override them rather
		// than being overwritten.
		super.updateViewProperties(id);
		ViewProperties props = getViewProperties(id);

		CallInfo incomingCall = getIncomingCall();
		if (id == R.id.call_screen_incoming_popup_answer) {
			IAccounts accounts = getAccounts();
			Account primaryAccount = accounts.getPrimaryAccount();
			// This only ever switches visibility to invisible; any other visibility comes from the
			// base presenter's update.
			if (incomingCall != null && FriendUtils.isCCCDEnabledForAccount(primaryAccount, getContext()))
				props.setVisibility(View.INVISIBLE);

			// Enabled only while an incoming call exists and CCCD is off. With no incoming call
			// the button is disabled but keeps the base visibility.
			props.setEnabled(incomingCall != null && !FriendUtils.isCCCDEnabledForAccount(primaryAccount, getContext()));
		}
	}

	@Override
	public void onCoordinatedEvent(CoordinatedEventType type, @Nullable Bundle data) {
		super.onCoordinatedEvent(type, data);
		switch (type) {
			case GENBAND_REQUEST_DIALOG: {
				firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, data);
			}
		}
	}

	@Override
	public boolean isTransferDisabled() {
		Account primaryAccount = getPrimaryAccount();
		return super.isTransferDisabled() || (primaryAccount != null && primaryAccount.getBool(EAccountSetting.GenbandAccDisableCallTransfer));
	}

	public Account getPrimaryAccount() {
		return getAccounts().getPrimaryAccount();

	}

}
