/*
 * Presenter for picking local contacts to add as favorites. The list and the chips each read from
 * their own ContactDataProvider over the contacts database. On submit, the background step turns
 * each chosen contact into a favorite entry and adds them all in one call. When that call
 * succeeds, it raises a SHOW_INFO event carrying a success message, which the screen shows as a
 * toast.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.dataprovider.ContactDataChipsProvider;
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerPresenter;

import java.util.List;

public class FavoritePickerPresenter extends AbstractAdvancedPickerPresenter<ContactDataItem> {
	
	/**
	 * Created on the first call to getChipsDataProvider and reused after that.
	 */
	private ContactDataChipsProvider mChipsDataProvider;

	private ContactsDB getContactsDB() {
		return BriaGraph.INSTANCE.getContactsDB();
	}

	@Override
	protected IFilterableDataProvider<ContactDataItem> createDataProvider() {
		// Each call builds a new provider, separate from the one behind the chips.
		return new ContactDataProvider(getContext(), getContactsDB());
	}

	@Override
	public IChipsViewDataProvider<ContactDataItem> getChipsDataProvider() {
		if (mChipsDataProvider == null) {
			mChipsDataProvider = new ContactDataChipsProvider(new ContactDataProvider(getContext(), getContactsDB()));
		}
		return mChipsDataProvider;
	}

	@Override
	protected Object processDataInBackground(@NonNull List<ContactDataItem> selectedElements) {
		// Slots follow selection order one to one, so favorites[i] comes from
		// selectedElements.get(i).
		FavoriteDataItem[] favorites = new FavoriteDataItem[selectedElements.size()];
		int size = selectedElements.size();
		for (int i = 0; i < size; i++) {
			ContactDataItem item = selectedElements.get(i);
			// An empty id becomes -1. Any other id must parse as an int, or Integer.valueOf throws
			// NumberFormatException.
			int id = TextUtils.isEmpty(item.getId()) ? -1 : Integer.valueOf(item.getId());
			favorites[i] = FavoriteDataItem.builder(id, item.getDisplayName())
					.setImageUri(item.getImageUri())
					.build();
		}
		// The success message is sent only when addFavorites returns true. The null result gives
		// the screen nothing beyond that event.
		if (BriaGraph.INSTANCE.getFavoritesApi().addFavorites(favorites)) {
			firePresenterEvent(AbstractPickerPresenter.PickerPresenterEvents.SHOW_INFO, getString(R.string.tFavoriteAddSuccess));
		}
		return null;
	}

}
