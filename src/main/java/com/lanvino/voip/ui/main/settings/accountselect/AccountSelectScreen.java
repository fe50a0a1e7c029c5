/*
 * Screen that lets the user pick one account from a list. A Bundle carries the title, filter code,
 * preselected id and badge flag; it is read at creation and on each new config and passed to the
 * presenter. The adapter reads the presenter's data provider, and row clicks go to selectAccount.
 * List events refresh the adapter. A chosen account closes the holding dialog and publishes the
 * chosen id. The screen subscribes to the presenter in onStart and unsubscribes in onStop, so
 * events only arrive between those calls.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Layout(R.layout.account_select_list_v2)
public class AccountSelectScreen
		extends AbstractScreen<AccountSelectPresenter>
		implements OnRecyclerItemClickListener {

	public static final String TAG = "AccountSelectScreen";

	/**
	 * Bundle keys for the incoming config; KEY_SELECTED_ACCOUNT is also the key of the published
	 * result.
	 */
	public static final String KEY_TITLE = "SCREEN_TITLE";
	public static final String KEY_FILTER = "ACCOUNT_FILTER";
	public static final String KEY_SELECTED_ACCOUNT = "ACCOUNT_ID";
	public static final String KEY_SHOW_BADGE_INFO = "SHOW_BADGE_INFO";

	/**
	 * Integer codes carried under KEY_FILTER and mapped by findAccountFilter; FilterType lets lint
	 * check arguments against them.
	 */
	public static final int FILTER_ALL = -1;
	public static final int FILTER_SIP_ACTIVE = 0;
	public static final int FILTER_SIP_ENABLED = 1;
	public static final int FILTER_IM_ACTIVE_NO_HARDWIRED = 2;
	public static final int FILTER_SMS_ACTIVE = 3;

	@IntDef(value = {
			FILTER_ALL,
			FILTER_SIP_ACTIVE,
			FILTER_SIP_ENABLED,
			FILTER_IM_ACTIVE_NO_HARDWIRED,
			FILTER_SMS_ACTIVE
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FilterType {}

	@InjectView(R.id.account_select_list)
	private RecyclerView mList;
	@InjectView(R.id.dialog_screen_title)
	private TextView mTitleView;

	@Nullable
	private AccountSelectListAdapter mAdapter;
	@Nullable
	private String mTitle;

	@Override
	@NonNull
	public Class<? extends AccountSelectPresenter> getPresenterClass() {
		return AccountSelectPresenter.class;
	}

	@Override
	public String getTitle() {
		// A config with no KEY_TITLE leaves mTitle null, which falls back to the default chooser
		// title.
		return mTitle == null
				? getString(R.string.tAccChooserDialog)
				: mTitle;
	}

	@Override
	public TextView getTitleView() {
		return mTitleView;
	}

	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the adapter exists, so the ACCOUNT_LIST_CHANGED fired by this config hits
		// the null check in onPresenterEvent.
		applyScreenConfig(savedInstanceState);

		mAdapter = new AccountSelectListAdapter();
		mAdapter.setDataProvider(getPresenter().getAccountListDataProvider());
		mAdapter.setOnItemClickListener(this);

		mList.setLayoutManager(new LinearLayoutManager(getActivity()));
		mList.setAdapter(mAdapter);
	}

	@Override
	@MainThread
	public void onNewConfig(@Nullable Bundle extras) {
		super.onNewConfig(extras);

		applyScreenConfig(extras);

		updateTitle();
	}

	private void applyScreenConfig(@Nullable Bundle args) {
		// A null Bundle or missing key gives the defaults: all accounts, no selection (-1) and no
		// badges.
		int filterType = args != null ? args.getInt(KEY_FILTER, FILTER_ALL) : FILTER_ALL;
		int selectedAccountId = args != null ? args.getInt(KEY_SELECTED_ACCOUNT, -1) : -1;
		boolean showBadgeInfo = args != null && args.getBoolean(KEY_SHOW_BADGE_INFO, false);

		mTitle = args != null ? args.getString(KEY_TITLE) : null;

		getPresenter().setAccountListConfig(findAccountFilter(filterType), selectedAccountId, showBadgeInfo);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		AccountSelectPresenter.Events e = (AccountSelectPresenter.Events) event.getType();
		switch (e) {
			case ACCOUNT_LIST_CHANGED:
				// Events can come before onCreate has built the adapter, as during
				// applyScreenConfig above.
				if (mAdapter != null) {
					mAdapter.notifyDataChanged();
				}

				break;

			case ACCOUNT_CHOSEN:
				// The dialog is dismissed first, then the result is published if the screen is
				// expected to return one.
				if (isInsideDialog()) {
					dismissScreenHolderDialog();
				}

				if (shouldPublishResult()) {
					Bundle data = new Bundle(1);
					// Holds the presenter's chosen id, or -1 if the account could not be resolved.
					data.putInt(KEY_SELECTED_ACCOUNT, getPresenter().getSelectedAccountId());

					publishResult(data);
				}

				break;
		}
	}

	@Override
	@MainThread
	public void onStart(@Nullable Bundle savedInstanceState) {
		super.onStart(savedInstanceState);

		// Subscribing here and unsubscribing in onStop confines presenter events and account
		// observers to the started state.
		getPresenter().subscribe(this);
	}

	@Override
	@MainThread
	public void onStop(boolean appIsClosing) {
		super.onStop(appIsClosing);

		getPresenter().unsubscribe();
	}

	@NonNull
	private IAccountsFilter findAccountFilter(@FilterType int type) {
		switch (type) {
			case FILTER_SIP_ACTIVE:
				return AccountsFilter.ACTIVE_SIP;
			case FILTER_SIP_ENABLED:
				return AccountsFilter.ENABLED_SIP;
			case FILTER_IM_ACTIVE_NO_HARDWIRED:
				return AccountsFilter.ACTIVE_IM_NO_HARDWIRED;
			case FILTER_SMS_ACTIVE:
				return AccountsFilter.ACTIVE_SMS;
		}

		// Any other code, FILTER_ALL included, lists every account.
		return AccountsFilter.ALL;
	}

	@Override
	public void onItemClick(View view, int position) {
		// The click position is handed to the presenter, which finds the account and fires
		// ACCOUNT_CHOSEN.
		getPresenter().selectAccount(position);
	}
}
