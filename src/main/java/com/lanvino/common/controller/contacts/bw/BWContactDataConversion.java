/*
 * Maps one BroadWorks directory entry to a new BROADWORKS Contact keyed by its user ID. Name,
 * office and mobile numbers, extension and email are copied, and each empty field is skipped.
 */
package com.lanvino.common.controller.contacts.bw;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;

/**
 * Builds Contact objects from BroadWorks enterprise directory entries. It is stateless, and every
 * call returns a new Contact.
 */
public class BWContactDataConversion {

	// Phone sub types as in the other directory conversions: -999 softphone, 2 mobile, 3 work
	@NonNull
	public static Contact getContact(@NonNull final BWContactDataObject bwContact) {
		Contact result = new Contact(Contact.Type.BROADWORKS, bwContact.getUserID());

		// Joined with a space and trimmed, so first name "Ann" with an empty last name gives
		// "Ann", and both names empty give "".
		String displayName = (bwContact.getFirstName() + " " + bwContact.getLastName()).trim();
		result.setDisplayName(displayName);
		if (!TextUtils.isEmpty(bwContact.getFirstName()))
			result.setFirstName(bwContact.getFirstName());
		if (!TextUtils.isEmpty(bwContact.getLastName()))
			result.setLastName(bwContact.getLastName());

		if (!TextUtils.isEmpty(bwContact.getNumber()))
			result.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, bwContact.getNumber()));
		if (!TextUtils.isEmpty(bwContact.getMobileNumber()))
			result.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, bwContact.getMobileNumber()));

		// The extension is what colleagues dial inside the enterprise.
		if (!TextUtils.isEmpty(bwContact.getExtension())) {
			// The extension is kept twice, as the contact's extension and as a softphone entry, so
			// it can be dialled from the softphone list.
			result.setExtension(bwContact.getExtension());
			result.getSoftphones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, bwContact.getExtension()));
		}

		// A single address is copied; an empty email adds nothing.
		if (!TextUtils.isEmpty(bwContact.getEmail()))
			result.getEmails().add(new ContactEmailAddressData(bwContact.getEmail()));

		return result;
	}
}
