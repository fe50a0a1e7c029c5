/*
 * Backs a contact picker with rows from the contacts database, and gives the chosen contacts as a
 * list of their IDs.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.dataprovider.ContactDataChipsProvider;
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerPresenter extends AbstractAdvancedPickerPresenter<ContactDataItem>
{
	private ContactDataChipsProvider mChipsDataProvider;

	private ContactsDB getContactsDB()
	{
		return BriaGraph.INSTANCE.getContactsDB();
	}

	@Override
	protected IFilterableDataProvider<ContactDataItem> createDataProvider()
	{
		// A new provider is built on each call, unlike the chips provider, which is cached.
		return new ContactDataProvider(getContext(), getContactsDB());
	}

	@Override
	public IChipsViewDataProvider<ContactDataItem> getChipsDataProvider()
	{
		if (mChipsDataProvider == null)
		{
			// The chips provider wraps its own ContactDataProvider, not the one that feeds the
			// list.
			mChipsDataProvider = new ContactDataChipsProvider(new ContactDataProvider(getContext(), getContactsDB()));
		}
		return mChipsDataProvider;
	}

	@Override
	protected Object processDataInBackground(@NonNull List<ContactDataItem> sourceData)
	{
		// The result is a plain ArrayList of item IDs in the order of sourceData, not a Bundle.
		ArrayList<String> list = new ArrayList<>();

		for (ContactDataItem item : sourceData)
		{
			list.add(item.getId());
		}

		return list;
	}
}
