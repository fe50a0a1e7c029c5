/*
 * Presenter for choosing SMS recipients from local contacts or a typed number. Submission runs in
 * the background and returns a Bundle. If the first selection has no contact id, its query text
 * alone becomes the single recipient number. Otherwise each selection is looked up in the contacts
 * store, matched to one of its phone numbers, and collected. When the SMS API feature is on,
 * numbers pass through the dial plan of the first SMS API account.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientChipsProvider;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientsDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;

public class SmsPickerPresenter extends AbstractAdvancedPickerPresenter<ContactDataItem> {

	private static final String TAG = "SmsPickerPresenter";

	/**
	 * Created on first request. It wraps its own SmsRecipientsDataProvider, separate from the one
	 * createDataProvider returns.
	 */
	private SmsRecipientChipsProvider mChipsDataProvider;

	private ISettingsReader<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}

	private ContactsDB getContactsDB() {
		return BriaGraph.INSTANCE.getContactsDB();
	}

	@Override
	protected IFilterableDataProvider<ContactDataItem> createDataProvider() {
		return new SmsRecipientsDataProvider(getContext(), getContactsDB());
	}

	@Override
	public IChipsViewDataProvider<ContactDataItem> getChipsDataProvider() {
		if (mChipsDataProvider == null) {
			mChipsDataProvider = new SmsRecipientChipsProvider(new SmsRecipientsDataProvider(getContext(), getContactsDB()));
		}
		return mChipsDataProvider;
	}

	@Override
	protected Object processDataInBackground(@NonNull List<ContactDataItem> selectedElements) {
		if (!selectedElements.isEmpty()) {
			ContactDataItem firstItem = selectedElements.get(0);
			// Only the first item is checked. When its id is empty, every other selection is
			// ignored and the bundle has no contacts_ids entry.
			if (firstItem.getId().isEmpty()) {
				// no local contact ID; build a phone number from the typed query
				ArrayList<PhoneNumber> smsRecipient = new ArrayList<>();
				String parsed = applyDialPlan(firstItem.getQueryData());
				smsRecipient.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -1, parsed));
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("selected_numbers", smsRecipient);
				return bundle;
			}
		}

		// The two lists grow together, so index i of contacts_ids belongs to index i of
		// selected_numbers, and skipped items leave no gap. An empty selection yields both keys
		// with empty lists.
		ArrayList<String> recipientsIds = new ArrayList<>(selectedElements.size());
		ArrayList<PhoneNumber> numbers = new ArrayList<>(selectedElements.size());
		for (int i = 0; i < selectedElements.size(); i++) {
			ContactDataItem item = selectedElements.get(i);
			// blockingGet waits for the lookup on this background thread and returns null when no
			// contact matches the id.
			Contact info = BriaGraph.INSTANCE.getContactsApi().getContact().byId(item.getId()).withPhones().withSoftPhones().asMaybe().blockingGet();
			if (info == null) {
				Log.w(TAG, "Couldn't match a Contact with the ID received. Skipping.");
			} else {
				PhoneNumber phone = getPhoneNumber(info, item.getQueryData());
				if (phone == null) {
					Log.w(TAG, "Couldn't match a phone number inside of Contact Info with the data received. Skipping.");
					continue;
				}
				String parsed = applyDialPlan(phone.getNumber());
				// The matched PhoneNumber object is rewritten in place with the dial-planned
				// number before it is added.
				phone.setNumber(parsed);
				recipientsIds.add(item.getId());
				numbers.add(phone);
			}
		}

		Bundle bundle = new Bundle();
		bundle.putStringArrayList("contacts_ids", recipientsIds);
		bundle.putParcelableArrayList("selected_numbers", numbers);
		return bundle;
	}

	private String applyDialPlan(String number) {
		if (getSettings().getBool(ESetting.FeatureSMSApi)) {
			// Only accounts of type SmsApi that also have IsSMS set qualify. The first one in the
			// returned order supplies the dial plan.
			List<Account> smsAccs = getAccounts().getAccounts(account -> account.getType() == EAccountType.SmsApi && account.getBool(EAccountSetting.IsSMS));
			if (smsAccs.size() > 0) {
				return DialPlanHelper.applyDialPlan(number, smsAccs.get(0));
			}
		}
		// With the feature off or no qualifying account, the number comes back unchanged.
		return number;
	}

	@Nullable
	private PhoneNumber getPhoneNumber(@NonNull Contact info, @NonNull String phoneNumber) {
		for (PhoneNumber phone : info.getAllPhoneNumbers()) {
			// Uses exact string equality, so the query must match the stored number character for
			// character. The first match wins.
			if (phoneNumber.equals(phone.getNumber())) {
				return phone;
			}
		}

		return null;
	}
}
