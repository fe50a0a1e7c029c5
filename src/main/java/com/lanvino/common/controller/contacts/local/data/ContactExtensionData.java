/*
 * Holds one contact's extension as an id, a contact id that must not be null, and a number and
 * domain that may be null.
 */
package com.lanvino.common.controller.contacts.local.data;

import android.support.annotation.NonNull;

public class ContactExtensionData {
	public int id;
	@NonNull
	public String contactId;
	public String number;
	public String domain;

	/**
	 * Package-private, so only classes in this package can build these rows.
	 */
	ContactExtensionData(int id, @NonNull String contactId, String number, String domain) {
		this.id = id;
		this.contactId = contactId;
		this.number = number;
		this.domain = domain;
	}

	@Override
	public String toString() {
		// Leaves out id, so two rows with different ids can print alike.
		return "contactId: " + contactId + ", number:" + number + ", domain:" + domain;
	}
}
