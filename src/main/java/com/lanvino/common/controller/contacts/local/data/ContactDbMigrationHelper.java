/*
 * Moves contact data for a migration by reading it from, and writing it back to, the contacts
 * database held by BriaGraph.INSTANCE, carrying it in a ContactDbParcel. The parcel holds two
 * lists of flat records, one kind pairing a contact id with a softphone value and one pairing a
 * contact id with an extension number, domain and account id. Each record class writes its strings
 * to a Parcel in a fixed order and reads them back in that same order, so the bundle can go
 * through an Intent or Bundle and come back intact.
 */
package com.lanvino.common.controller.contacts.local.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.lanvino.common.modules.BriaGraph;

import java.util.ArrayList;

public class ContactDbMigrationHelper {

	/**
	 * Hands the whole read straight to the contacts database object from the graph, so what the
	 * parcel holds depends entirely on its migrationReadContacts method.
	 */
	public static ContactDbParcel migrateContactsRead() {
		return BriaGraph.INSTANCE.getContactsDB().migrationReadContacts();
	}

	/**
	 * Passes the parcel unchanged to the same database object's migrationWriteContacts; nothing is
	 * checked or copied here first.
	 */
	public static void migrateContactsWrite(@NonNull ContactDbParcel contacts) {
		BriaGraph.INSTANCE.getContactsDB().migrationWriteContacts(contacts);
	}

	/**
	 * One extension row of a contact; all four fields are strings and may be null, since
	 * Parcel.writeString and readString carry null through.
	 */
	static class ExtensionParcel implements Parcelable {
		String contactId;
		String extensionNumber;
		String extensionDomain;
		String accountId;

		ExtensionParcel() {

		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.contactId);
			dest.writeString(this.extensionNumber);
			dest.writeString(this.extensionDomain);
			dest.writeString(this.accountId);
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; reordering either side
		 * shifts every value into the wrong field.
		 */
		ExtensionParcel(Parcel in) {
			this.contactId = in.readString();
			this.extensionNumber = in.readString();
			this.extensionDomain = in.readString();
			this.accountId = in.readString();
		}

		public static final Creator<ExtensionParcel> CREATOR = new Creator<ExtensionParcel>() {
			@Override
			public ExtensionParcel createFromParcel(Parcel source) {
				return new ExtensionParcel(source);
			}

			@Override
			public ExtensionParcel[] newArray(int size) {
				return new ExtensionParcel[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}
	}

	/**
	 * One softphone entry of a contact, written and read as two strings in the order contactId
	 * then softphone.
	 */
	static class SoftphoneParcel implements Parcelable {
		String contactId;
		String softphone;

		SoftphoneParcel() {
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.contactId);
			dest.writeString(this.softphone);
		}

		SoftphoneParcel(Parcel in) {
			this.contactId = in.readString();
			this.softphone = in.readString();
		}

		public static final Creator<SoftphoneParcel> CREATOR = new Creator<SoftphoneParcel>() {
			@Override
			public SoftphoneParcel createFromParcel(Parcel source) {
				return new SoftphoneParcel(source);
			}

			@Override
			public SoftphoneParcel[] newArray(int size) {
				return new SoftphoneParcel[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}
	}

	/**
	 * Top-level bundle; a freshly built one starts with two empty lists rather than null, so
	 * callers can add records right away.
	 */
	public static class ContactDbParcel implements Parcelable {
		ArrayList<SoftphoneParcel> softphoneParcels;
		ArrayList<ExtensionParcel> extensionParcels;

		ContactDbParcel() {
			softphoneParcels = new ArrayList<>();
			extensionParcels = new ArrayList<>();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Softphone list is written before the extension list, and the Parcel constructor must
			// read them in that same order; a null list is written as a marker and read back as
			// null.
			dest.writeTypedList(this.softphoneParcels);
			dest.writeTypedList(this.extensionParcels);
		}

		ContactDbParcel(Parcel in) {
			// Uses each record type's CREATOR to rebuild its objects, so the record classes must
			// keep their CREATOR fields.
			this.softphoneParcels = in.createTypedArrayList(SoftphoneParcel.CREATOR);
			this.extensionParcels = in.createTypedArrayList(ExtensionParcel.CREATOR);
		}

		public static final Creator<ContactDbParcel> CREATOR = new Creator<ContactDbParcel>() {
			@Override
			public ContactDbParcel createFromParcel(Parcel source) {
				return new ContactDbParcel(source);
			}

			@Override
			public ContactDbParcel[] newArray(int size) {
				return new ContactDbParcel[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}
	}

}
