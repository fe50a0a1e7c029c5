/*
 * Builds the rows for an account selection list and remembers which account is chosen.
 * setAccountListConfig stores the filter, the preselected account and the badge flag, then
 * rebuilds the rows. They are rebuilt again on subscribe and on every registration state or
 * account change reported by observers attached while subscribed. Each rebuild refills one shared
 * list under a lock and fires ACCOUNT_LIST_CHANGED. The data provider reads that same list under
 * the same lock. selectAccount maps a row position back to an account and fires ACCOUNT_CHOSEN.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.accounts.AccountIcons;

import java.util.ArrayList;
import java.util.List;

public class AccountSelectPresenter extends AbstractPresenter {
	
	public static enum Events implements IPresenterEventTypeEnum {
		ACCOUNT_LIST_CHANGED,
		ACCOUNT_CHOSEN
	}

	private Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}

	private AccountIcons getAccountIcons() {
		return BriaSipGraph.INSTANCE.getAccountIcons();
	}
	
	@NonNull
	private List<AccountSelectListItem> mAccountItemList = new ArrayList<>();
	private final Object mAccountItemListSyncObj = new Object();
	private boolean mShowBadgeInfo = false;

	@Nullable
	private IAccountsFilter mAccountsFilter;

	@Nullable
	private Account mSelectedAccount;

	public void setAccountListConfig(@NonNull IAccountsFilter accountsFilter, int selectedAccountId, boolean showBadgeInfo) {
		mAccountsFilter = accountsFilter;
		// The account is resolved here by id, so the rebuild below marks its row as selected.
		mSelectedAccount = getAccounts().getAccount(selectedAccountId);
		mShowBadgeInfo = showBadgeInfo;

		refreshAccountItemList();
	}

	public int getSelectedAccountId() {
		// -1 when nothing is selected, the same value the screen uses as its default id.
		return mSelectedAccount == null
				? -1
				: mSelectedAccount.getId();
	}

	public void selectAccount(int position) {
		// The position refers to the list as last rebuilt; the account is looked up again by the
		// row's id rather than reused from the item.
		final AccountSelectListItem item = mAccountListDataProvider.getItemAt(position);
		mSelectedAccount = getAccounts().getAccount(item.id);
		firePresenterEvent(Events.ACCOUNT_CHOSEN);
	}

	@NonNull
	public ISimpleDataProvider<AccountSelectListItem> getAccountListDataProvider() {
		return mAccountListDataProvider;
	}

	//change registration state listener
	@NonNull
	private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
		@Override
		public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
			refreshAccountItemList();
		}

		@Override
		public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId id, @NonNull IRegistrationChannelState state) {
			refreshAccountItemList();
		}

	};

	private IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
		@Override
		public void onAccountsChanged(AccountsChangeInfo accounts) {
			refreshAccountItemList();
		}
	};



	@Override
	@MainThread
	protected void onSubscribe() {
		super.onSubscribe();

		refreshAccountItemList();
		// The list is built before the observers are attached, so the first rows exist even if no
		// change is ever reported.
		getAccounts().attachStateObserver(mAccountsStateObserver);
		getAccounts().attachChangeObserver(mAccountsChangeObserver);

	}

	@Override
	@MainThread
	protected void onUnsubscribe() {
		super.onUnsubscribe();

		getAccounts().detachChangeObserver(mAccountsChangeObserver);
		getAccounts().detachStateObserver(mAccountsStateObserver);
	}

	private void refreshAccountItemList() {
		synchronized (mAccountItemListSyncObj) {
			mAccountItemList.clear();
			// Read once, so every row is compared against the same id; a row is selected when its
			// account id equals it.
			int selectedAccountId = getSelectedAccountId();
			for (Account account : getAccounts().getAccounts(getFilter())) {
				AccountSelectListItem item = new AccountSelectListItem(
						account.getId(),
						selectedAccountId == account.getId(),
						getAccountIcons().getAccountIcon(account),
						getAccountIcons().getPushIcon(account, false),
						account.getStr(EAccountSetting.AccountName),
						account.getStr(EAccountSetting.UserName) + '@' + account.getStr(EAccountSetting.Domain),
						createBadgeInfo(account));

				mAccountItemList.add(item);
			}
		}
		// Fired after the lock is released, so the event's handlers run without holding it.
		firePresenterEvent(Events.ACCOUNT_LIST_CHANGED);
	}

	private IAccountsFilter getFilter() {
		// Before any config is applied, the filter is null and all accounts are listed.
		return mAccountsFilter == null ? AccountsFilter.ALL : mAccountsFilter;
	}

	@NonNull
	private ISimpleDataProvider<AccountSelectListItem> mAccountListDataProvider = new ISimpleDataProvider<AccountSelectListItem>() {

		@Override
		public int getItemsCount() {
			synchronized (mAccountItemListSyncObj) {
				return mAccountItemList.size();
			}
		}

		@Override
		public AccountSelectListItem getItemAt(int position) {
			synchronized (mAccountItemListSyncObj) {
				return mAccountItemList.get(position);
			}
		}

		@Override
		public void clean() {
			// Empties the list without firing ACCOUNT_LIST_CHANGED.
			synchronized (mAccountItemListSyncObj) {
				mAccountItemList.clear();
			}
		}
	};

	@Nullable
	private BadgeInfo createBadgeInfo(@NonNull Account account) {
		// Badge rules: flag off or 0 new messages gives no badge, -1 gives the short voicemail
		// label, and counts above 9 are capped, so 12 shows "9+" and 4 shows "4".
		if (!mShowBadgeInfo) {
			return null;
		}

		int newMessagesCount = getAccounts().getMwi().getCountOfNewMessagesFor(account);
		if (newMessagesCount == 0) {
			return null;
		}

		// -1: count not available
		if (newMessagesCount == -1) {
			return new BadgeInfo(getString(R.string.tVoicemailShort));
		}

		if (newMessagesCount > 9) {
			return new BadgeInfo("9+");
		}

		return new BadgeInfo(String.valueOf(newMessagesCount));
	}
}
