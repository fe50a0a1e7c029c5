/*
 * Keeps the rows of a single-choice dialog: a "none" row followed by the given strings, exposed
 * through a data provider that reads the backing list directly. updateConfig rebuilds the rows and
 * fires LIST_CHANGED, and selectItem stores the chosen row and fires ITEM_CHOSEN. getSelectedName
 * then gives that row's name, or an empty string for no choice or the "none" row.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DialogListPresenter extends AbstractPresenter
{
	public static final String TAG = "DialogListPresenter";

	/**
	 * Identifier of the "none" row; getSelectedName compares against it.
	 */
	private static final String ID_EMPTY_ITEM = "-100";

	@NonNull
	private List<IconizedListItem> mItemList = new LinkedList<>();
	@NonNull
	private ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>()
	{
		@Override
		public int getItemsCount()
		{
			return mItemList.size();
		}

		@Override
		public IconizedListItem getItemAt(int position)
		{
			return mItemList.get(position);
		}

		@Override
		public void clean()
		{
			mItemList.clear();
		}
	};

	@Nullable
	private IconizedListItem mSelectedItem;

	@NonNull
	public ISimpleDataProvider<IconizedListItem> getListDataProvider()
	{
		return mItemDataProvider;
	}

	public void updateConfig(@Nullable ArrayList<String> items)
	{
		mItemList.clear();

		// The "none" row always sits at position 0, so each given string appears one position
		// later than in the input.
		mItemList.add(new IconizedListItem(ID_EMPTY_ITEM, getString(R.string.ce_contact_extension_none), 0, null));
		if (items != null)
		{
			for (String item : items)
			{
				// IDs come from indexOf plus one, so duplicates share the first match's ID:
				// ["a","b","a"] gives 1, 2, 1.
				mItemList.add(new IconizedListItem(items.indexOf(item) + 1, item, 0, null));
			}
		}
		firePresenterEvent(Events.LIST_CHANGED);
	}

	public void selectItem(int position)
	{
		// The position counts the "none" row, so position 0 selects "none".
		mSelectedItem = mItemDataProvider.getItemAt(position);
		firePresenterEvent(Events.ITEM_CHOSEN);
	}

	@NonNull
	public String getSelectedName()
	{
		// Both no choice and the "none" row give an empty string.
		if (mSelectedItem == null || mSelectedItem.getUniqueIdentifier().equals(ID_EMPTY_ITEM))
		{
			return "";
		}
		return mSelectedItem.name;
	}

	public enum Events implements IPresenterEventTypeEnum
	{
		LIST_CHANGED,
		ITEM_CHOSEN
	}
}
