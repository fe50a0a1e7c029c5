/*
 * Screen for picking one friend as a message recipient. A spinner above the list switches the
 * presenter between all friends and online-only friends, and the adapter reads from the
 * presenter's data provider. Once the presenter has turned the pick into friend keys, the screen
 * stores them in its bundle along with an IM type taken from the key text. It publishes that
 * bundle if it should, then closes its dialog.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.customelements.internal.SpinnerUtils;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

import java.util.ArrayList;

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class FriendPickerScreen extends AbstractPickerScreen<FriendPickerPresenter, GenbandFriendDataObject> {

	/**
	 * Returned by getMaximumNumberOfSelections, so at most one friend can be chosen.
	 */
	private static int MAX_FRIEND_SELECTIONS = 1;
	/**
	 * Spinner positions, in the same order as the two labels passed to populateSpinner in
	 * onCreate.
	 */
	private static final int SPINNER_ALL_BUDDIES = 0;
	private static final int SPINNER_ONLINE_BUDDIES = 1;

	@NonNull
	@Override
	public Class<? extends FriendPickerPresenter> getPresenterClass() {
		return FriendPickerPresenter.class;
	}

	@Override
	protected void onDataProcessed(@Nullable Object result) {
		if (result != null && shouldPublishResult()) {
			ArrayList<String> buddyIds = (ArrayList<String>) result;
			mBundle.putStringArrayList("BUDDY_IDS", buddyIds);
			// Strips the brackets from the list's toString. "[key]" becomes "key", and several
			// keys would become "key1, key2"; with the one-pick cap the result is a single key.
			String buddyIdsNoBrackets = buddyIds.toString().substring(1, buddyIds.toString().length() -1);
			int imType = FriendUtils.getImTypeFromNewFriendKey(buddyIdsNoBrackets);
			mBundle.putInt("CONVERSATION_TYPE", imType);
			publishResult(mBundle);

		}
		// Runs even when nothing was published, so the dialog also closes on a null result.
		if (isInsideDialog()) {
			dismissScreenHolderDialog();
		}
	}

	@Override
	protected int getMaximumNumberOfSelections(Bundle bundle) {
		return MAX_FRIEND_SELECTIONS;
	}

	@Override
	protected AbstractMultiSelectRecyclerAdapter createAdapter() {
		return new GbFriendsListAdapter(getPresenter().getDataProvider(), R.layout.buddy_list_item_new);
	}

	@Override
	protected int getNoDataString() {
		return R.string.tFriendsEmpty;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SpinnerUtils.populateSpinner(mSpinner, getString(R.string.tDisplayAllBuddies), getString(R.string.tDisplayOnlyOnlineBuddies));
		SpinnerUtils.setSpinnerListener(mSpinner, new SpinnerUtils.OnItemSelectedAdapter() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == SPINNER_ALL_BUDDIES) {
					getPresenter().showAllFriends();
				} else if (position == SPINNER_ONLINE_BUDDIES) {
					getPresenter().showOnlineFriends();
				}
			}
		});
		mSpinner.setVisibility(View.VISIBLE);
	}

	@Nullable
	@Override
	public String getTitle() {
		return getString(R.string.tChooseBuddyRecipient);
	}
}
