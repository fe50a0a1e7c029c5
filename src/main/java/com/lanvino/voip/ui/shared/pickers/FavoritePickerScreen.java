/*
 * Screen side of the favorites picker. It shows contacts in a multi-select search list backed by
 * the presenter's data provider, caps the selection at 20, and handles the presenter's events.
 * SHOW_INFO events that carry text become short toasts, and every other event goes to the base
 * screen. When processing finishes, the result is ignored and the holding dialog, if there is one,
 * is dismissed.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerPresenter;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class FavoritePickerScreen extends AbstractPickerScreen<FavoritePickerPresenter, ContactDataItem> {

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Text the adapter shows when a pick would go past the cap from
		// getMaximumNumberOfSelections.
		mAdapter.setMaximumReachedMessage(getActivity().getString(R.string.tMaximumSelectionsReached));
	}

	@MainThread
	@Override
	public void onDestroy(boolean removedFromStack) {
		// Runs before super.onDestroy, so the provider is filtered with an empty string before the
		// base teardown.
		getPresenter().getDataProvider().filterData("");
		super.onDestroy(removedFromStack);
	}

	@Override
	protected void onDataProcessed(@Nullable Object result) {
		// Only dismisses when the screen is hosted in a dialog. The favorites were already saved
		// in the background step, and the result here is null.
		if (isInsideDialog()) {
			dismissScreenHolderDialog();
		}
	}

	@Override
	protected AbstractMultiSelectRecyclerAdapter<ContactDataItem, ?> createAdapter() {
		return new ContactSearchListAdapter(mRecyclerView, getPresenter().getDataProvider());
	}

	@Override
	protected int getNoDataString() {
		return R.string.tContactsEmpty;
	}

	@Override
	protected int getMaximumNumberOfSelections(Bundle bundle) {
		// Fixed cap of 20; the bundle is not read.
		return 20;
	}

	@NonNull
	@Override
	public Class<? extends FavoritePickerPresenter> getPresenterClass() {
		return FavoritePickerPresenter.class;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tAddFavorites);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		if (event.getType() == AbstractPickerPresenter.PickerPresenterEvents.SHOW_INFO) {
			// Events without data are dropped rather than toasted.
			if (event.getData() != null) toastShort((String) event.getData());
		} else {
			super.onPresenterEvent(event);
		}
	}
}
