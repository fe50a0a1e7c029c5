package com.lanvino.voip.ui.main.settings.accountdetails;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.PrefInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one account. It is opened with "mode" "create" and the name of an account
 * template in "template", or with "mode" "edit" and the account id in "account"; the account is
 * created or updated when the screen is left.
 */
@Layout(R.layout.preference_screen)
public class AccountDetailsScreen extends AbstractPreferenceScreen<AccountDetailsPresenter> {

	private static final int DIALOG_TEST_PUSH = 0x00ad_0001;

	@Override
	protected List<PreferencePage> getPreferencePages() {
		List<PreferencePage> pages = new ArrayList<>();
		PreferencePage account = new PreferencePage(EGuiElement.RootAccountPrefScreen, R.string.tAccounts, R.xml.account_details, null);
		pages.add(account);
		pages.add(new PreferencePage(EGuiElement.PushAdvancedSettings, R.string.tAccounts, R.xml.account_details_push, account));
		return pages;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle data) {
		setMode(data);
		super.onCreate(data);
	}

	@MainThread
	@Override
	public void onNewConfig(@Nullable Bundle data) {
		super.onNewConfig(data);
		setMode(data);
		refreshPreferences();
	}

	private void setMode(@Nullable Bundle data) {
		if (data == null) {
			return;
		}
		if ("create".equals(data.getString("mode"))) {
			getPresenter().setCreateAccountMode(data.getString("template"));
		} else if ("edit".equals(data.getString("mode"))) {
			getPresenter().setEditAccountMode(data.getInt("account"));
		}
	}

	/** The push test runs on a copy of the account with the values entered so far. */
	@Override
	protected boolean onPreferenceClick(PrefInfo pref) {
		if (pref.guiElement == EGuiElement.PublicPushTest) {
			BriaGraph.INSTANCE.getUiStorage().save(TestPushScreen.KEY_TEST_PUSH_DATA, getPresenter().getTestPushData());
			showDialog(DIALOG_TEST_PUSH);
			return true;
		}
		return super.onPreferenceClick(pref);
	}

	@Nullable
	@Override
	protected Dialog createDialog(int dialogId, @Nullable Bundle data) {
		if (dialogId == DIALOG_TEST_PUSH) {
			return ScreenHolderDialog.createDialog(getActivity(), 0, false).putScreen(EScreenList.TEST_PUSH, null);
		}
		return super.createDialog(dialogId, data);
	}

	@NonNull
	@Override
	public Class<AccountDetailsPresenter> getPresenterClass() {
		return AccountDetailsPresenter.class;
	}
}
