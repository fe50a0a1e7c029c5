/*
 * Contact picker built on the shared picker screen: the presenter supplies the contacts to the
 * search list adapter. When the chosen contacts have been processed, the resulting list of ids is
 * added to the screen's bundle and published, and the hosting dialog is closed if there is one.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

import java.util.ArrayList;

/**
 * Picks contacts; the result holds the chosen contacts' ids under "contacts_ids".
 */
@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class ContactPickerScreen extends AbstractPickerScreen<ContactPickerPresenter, ContactDataItem> {

	@SuppressWarnings("unchecked")
	@Override
	protected void onDataProcessed(@Nullable Object data) {
		// The result goes back together with the keys the caller gave.
		mBundle.putStringArrayList("contacts_ids", (ArrayList<String>) data);
		// The cast takes the DATA_PROCESSED data to be a list of strings; a null result stores a
		// null list under the key.
		publishResult(mBundle);
		if (isInsideDialog()) {
			dismissScreenHolderDialog();
		}
	}

	@Override
	protected AbstractMultiSelectRecyclerAdapter<ContactDataItem, ?> createAdapter() {
		// The adapter reads from the same data provider that the presenter fills, so the list and
		// the presenter work on one set of contacts.
		return new ContactSearchListAdapter(mRecyclerView, getPresenter().getDataProvider());
	}

	@Override
	protected int getNoDataString() {
		return R.string.tContactsEmpty;
	}

	@NonNull
	@Override
	public Class<? extends ContactPickerPresenter> getPresenterClass() {
		return ContactPickerPresenter.class;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tChooseContact);
	}
}
