/*
 * Presenter for choosing friends. It keeps one FriendPickerProvider for the list and one chips
 * provider, both created lazily, and in the background turns the submitted friends into their
 * friend keys. The availability switches re-query the cached list provider, so they do nothing
 * until createDataProvider has run at least once.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.uireusable.dataprovider.FriendPickerChipsProvider;
import com.lanvino.common.uireusable.dataprovider.FriendPickerProvider;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;

public class FriendPickerPresenter extends AbstractAdvancedPickerPresenter<GenbandFriendDataObject> {
	
	/**
	 * Cached by createDataProvider and null until then, which is why both show methods check it.
	 */
	@Nullable private FriendPickerProvider mDataProvider;
	private FriendPickerChipsProvider mFriendPickerChipsProvider;

	@Override
	protected IFilterableDataProvider createDataProvider() {
		if (mDataProvider == null) {
			mDataProvider = new FriendPickerProvider();
		}
		return mDataProvider;
	}

	@Override
	public IChipsViewDataProvider<GenbandFriendDataObject> getChipsDataProvider() {
		if (mFriendPickerChipsProvider == null) {
			mFriendPickerChipsProvider = new FriendPickerChipsProvider();
		}
		return mFriendPickerChipsProvider;
	}

	@Override
	protected Object processDataInBackground(@NonNull List<GenbandFriendDataObject> selectedElements) {
		// Keys keep selection order. The list is an ArrayList, which the screen depends on when it
		// casts the result.
		List<String> friendKeys = new ArrayList<>();
		for (GenbandFriendDataObject friend : selectedElements) {
			friendKeys.add(FriendUtils.getFriendKey(friend));
		}
		return friendKeys;
	}

	void showAllFriends() {
		if (mDataProvider != null) {
			// The query is set first so that the following refilter uses it.
			mDataProvider.setAvailabilityQuery(BuddyAvailability.All);
			mDataProvider.refilter();
		}
	}

	void showOnlineFriends() {
		if (mDataProvider != null) {
			mDataProvider.setAvailabilityQuery(BuddyAvailability.Online);
			mDataProvider.refilter();
		}
	}
}
