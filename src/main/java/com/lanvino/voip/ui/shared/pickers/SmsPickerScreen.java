/*
 * SMS recipient picker on the shared picker screen: the presenter's data provider feeds the
 * recipient adapter. The bundle produced in the background is merged into the screen's own bundle
 * and published as the result, and the hosting dialog is closed when the screen sits in one.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.SmsRecipientAdapter;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

/**
 * Picks SMS recipients; the result holds their numbers under "selected_numbers" and, for
 * recipients taken from contacts, the contacts' ids under "contacts_ids".
 */
@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class SmsPickerScreen extends AbstractPickerScreen<SmsPickerPresenter, ContactDataItem> {

	@Override
	protected void onDataProcessed(@Nullable Object data) {
		// The numbers go back together with the keys the caller gave (such as its chat action).
		mBundle.putAll((Bundle) data);
		// Bundle.putAll overwrites keys already in mBundle, so a key present in both ends up with
		// the processed value.
		publishResult(mBundle);
		if (isInsideDialog()) {
			dismissScreenHolderDialog();
		}
	}

	@Override
	protected AbstractMultiSelectRecyclerAdapter<ContactDataItem, ?> createAdapter() {
		// This is the same provider the presenter fills, so the shown recipients and the later
		// processing see the same data.
		return new SmsRecipientAdapter(mRecyclerView, getPresenter().getDataProvider());
	}

	@Override
	protected int getNoDataString() {
		return R.string.tContactsEmpty;
	}

	@NonNull
	@Override
	public Class<? extends SmsPickerPresenter> getPresenterClass() {
		return SmsPickerPresenter.class;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tSendSms);
	}
}
