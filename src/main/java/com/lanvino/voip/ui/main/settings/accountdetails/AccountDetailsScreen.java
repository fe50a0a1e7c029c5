/*
 * Shows one account's settings on two pages, the account page and its push subpage. Launch
 * arguments set the presenter's create or edit mode before the base class reads the data. Extra
 * handling covers the push toggle, the push test and leaving. Back on the first page with changes
 * opens a save, discard or cancel dialog. Save and discard both go through leave(), after which
 * the base onDestroy stores the data. Dialogs are opened by id with showDialog and built in
 * createDialog.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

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

	/**
	 * Ids that createDialog matches; any other id goes to the superclass.
	 */
	private static final int DIALOG_TEST_PUSH = 0x00ad_0001;
	private static final int DIALOG_SAVE_CHANGES = 0x00ad_0002;
	private static final int DIALOG_PUSH_SERVICE = 0x00ad_0003;

	@Override
	protected List<PreferencePage> getPreferencePages() {
		List<PreferencePage> pages = new ArrayList<>();
		PreferencePage account = new PreferencePage(EGuiElement.RootAccountPrefScreen, R.string.tAccounts, R.xml.account_details, null);
		pages.add(account);
		// The push page has the account page as parent, so back from it returns there.
		pages.add(new PreferencePage(EGuiElement.PushAdvancedSettings, R.string.tAccounts, R.xml.account_details_push, account));
		return pages;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle data) {
		// The mode is set before super.onCreate, so the presenter has it when the base onCreate
		// calls prepareData.
		setMode(data);
		super.onCreate(data);
	}

	@MainThread
	@Override
	public void onNewConfig(@Nullable Bundle data) {
		super.onNewConfig(data);
		// New launch data switches the mode and rebinds the shown page in place.
		setMode(data);
		refreshPreferences();
	}

	private void setMode(@Nullable Bundle data) {
		// A null Bundle, or a mode other than "create" or "edit", leaves the presenter's mode
		// unchanged; a missing "account" reads as 0.
		if (data == null) {
			return;
		}
		if ("create".equals(data.getString("mode"))) {
			getPresenter().setCreateAccountMode(data.getString("template"));
		} else if ("edit".equals(data.getString("mode"))) {
			getPresenter().setEditAccountMode(data.getInt("account"));
		}
	}

	/**
	 * The push test runs on a copy of the account with the values entered so far. Turning push
	 * on asks first, when needed, whether the push service may be used.
	 */
	@Override
	protected boolean onPreferenceClick(PrefInfo pref) {
		if (pref.guiElement == EGuiElement.UsePushNotifications) {
			// The click is always consumed. The notice opens only when the presenter asks for it,
			// and its buttons pass the answer to enableUsePushNotifications.
			if (getPresenter().showBriaPushServiceNotification()) {
				showDialog(DIALOG_PUSH_SERVICE);
			}
			return true;
		}
		if (pref.guiElement == EGuiElement.PublicPushTest) {
			// The test data is stored in UI storage under TestPushScreen's key before the dialog
			// that hosts that screen opens.
			BriaGraph.INSTANCE.getUiStorage().save(TestPushScreen.KEY_TEST_PUSH_DATA, getPresenter().getTestPushData());
			showDialog(DIALOG_TEST_PUSH);
			return true;
		}
		return super.onPreferenceClick(pref);
	}

	/** The account's ShowPassword setting decides. */
	@Override
	protected boolean showsPasswords() {
		return getPresenter().showPassword();
	}

	/**
	 * Leaving the account with changes asks whether to save them; a new account the user did not
	 * change is not created.
	 */
	@MainThread
	@Override
	public boolean onBackPressed(boolean fromSystem) {
		// Only the first page asks; on a subpage the base returns to the parent page.
		if (isOnFirstPage()) {
			if (getPresenter().hasChanges()) {
				showDialog(DIALOG_SAVE_CHANGES);
				return true;
			}
			// Runs before the base handles back, so it comes before saveData in onDestroy.
			if (getPresenter().getMode() == AccountDetailsPresenter.EMode.CreateAccount) {
				getPresenter().discardChanges();
			}
		}
		return super.onBackPressed(fromSystem);
	}

	@Nullable
	@Override
	protected Dialog createDialog(int dialogId, @Nullable Bundle data) {
		if (dialogId == DIALOG_TEST_PUSH) {
			// Hosts the TEST_PUSH screen inside a dialog.
			return ScreenHolderDialog.createDialog(getActivity(), 0, false).putScreen(EScreenList.TEST_PUSH, null);
		}
		if (dialogId == DIALOG_PUSH_SERVICE) {
			// Not cancelable, so one of the two buttons must decide.
			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.tPushServiceNotice)
					.setCancelable(false)
					.setPositiveButton(R.string.tOk, (dialog, which) -> getPresenter().enableUsePushNotifications(true))
					.setNegativeButton(R.string.tCancel, (dialog, which) -> getPresenter().enableUsePushNotifications(false))
					.create();
		}
		if (dialogId == DIALOG_SAVE_CHANGES) {
			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.tSaveAccountChanges)
					// The account is stored when the screen is destroyed on leaving.
					.setPositiveButton(R.string.tSave, (dialog, which) -> leave())
					.setNegativeButton(R.string.tDiscard, (dialog, which) -> {
						// Discard calls discardChanges before leaving, ahead of the saveData call
						// in onDestroy.
						getPresenter().discardChanges();
						leave();
					})
					.setNeutralButton(R.string.tCancel, null)
					.create();
		}
		return super.createDialog(dialogId, data);
	}

	private void leave() {
		// Inside a dialog host the dialog is dismissed; otherwise the flow goes back one screen.
		if (isInsideDialog()) {
			dismissScreenHolderDialog();
		} else {
			mCoordinator.flow().goBack();
		}
	}

	@NonNull
	@Override
	public Class<AccountDetailsPresenter> getPresenterClass() {
		return AccountDetailsPresenter.class;
	}
}
