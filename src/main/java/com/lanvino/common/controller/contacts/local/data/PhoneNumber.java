/*
 * Models one address of a contact as a main kind (phone number, SIP address or custom IM), an
 * integer subtype and an optional custom label, and it can be put into a Parcel. Number getters
 * strip a host part or URI parameters as needed. getSubTypeString maps kind and subtype to a
 * localized label, mostly from Android's ContactsContract helpers and otherwise from app string
 * resources. getCombinedNumberLabel builds a display label on top of that.
 */
package com.lanvino.common.controller.contacts.local.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.R;

public class PhoneNumber implements Parcelable {
	// Enum types for CommonDataKinds.Phone.TYPE_CUSTOM value.
	public static final int SOFTPHONE_CODE = -999;
	/**
	 * These negative codes lie outside Android's non-negative Phone.TYPE_* values, so the switches
	 * in getSubTypeString can tell them apart from provider types.
	 */
	public static final int SIP_ADDRESS_TYPE_JABBER = -555;

	public static final int SIP_ADDRESS_CODE = -888;

	private static final String TAG = "PhoneNumber";

	public enum MainType {
		PHONE_NUMBER(CommonDataKinds.Phone.CONTENT_ITEM_TYPE), SIP_ADDRESS(
				SipAddress.CONTENT_ITEM_TYPE), IM_CUSTOM(
				Im.CONTENT_ITEM_TYPE);
		private final String mType;

		private MainType(String contentItemType) {
			mType = contentItemType;
		}

		public String toString() {
			return (null != mType) ? mType : "";
		}
	}

	@NonNull
	private MainType mMainType = MainType.PHONE_NUMBER;
	/**
	 * -1 is read by isCustom as "custom" for IM_CUSTOM entries; it also equals Im.PROTOCOL_CUSTOM.
	 */
	private int mSubType = -1;
	@NonNull
	private String mNumber;
	@Nullable
	private String mSubTypeLabel;

	/**
	 * Flag that indicates if this number has been actually stored in Android Contacts provider.
	 */
	public boolean sipNumberStoredInAndroid = false;

	public PhoneNumber(@NonNull MainType mainType, int subType,
			@NonNull String number, @Nullable String subTypeLabel) {
		super();
		mMainType = mainType;
		mSubType = subType;
		mNumber = number;
		mSubTypeLabel = subTypeLabel;
	}

	public PhoneNumber(@NonNull MainType mainType, int subType,
			@NonNull String number) {
		this(mainType, subType, number, null);
	}

	public PhoneNumber(@NonNull PhoneNumber from) {
		this(from.mMainType, from.mSubType, from.mNumber, from.mSubTypeLabel);
	}

	@NonNull
	public MainType getMainType() {
		return mMainType;
	}

	public int getSubType() {
		return mSubType;
	}

	public void setSubType(int subType) {
		this.mSubType = subType;
	}

	public String getSubtypeLabel() {
		return mSubTypeLabel;
	}

	public void setSubTypeLabel(@Nullable String subTypeLabel) {
		this.mSubTypeLabel = subTypeLabel;
	}

	// Returns full SIP URI with domain like "user@sip.example"
	@NonNull
	public String getNumber() {
		return mNumber;
	}

	/**
	 * Returns clean SIP URI without semicolon or phone number-only without @
	 * @isSipAddress = true - it's SIP URI or SIP Extension
	 * @isSipAddress = false - it's a phone number with or without + inside
	 * @return clean SIP URI without semicolon or phone number-only without @
	 * Example: "user@sip.example;user=phone" -> "user@sip.example"
	 * Example: "user@example.com" -> "user"
	 */
	@NonNull
	public String getNumber(boolean isSipAddress) {
		// Empty or null-free but blank numbers come back as they are. The split only happens when
		// the separator is past index 0: "12345@host" gives "12345" with false, and
		// "a@b;user=phone" gives "a@b" with true, but "@host" comes back whole.
		if (!TextUtils.isEmpty(mNumber)) {
			if (!isSipAddress) {
				int atCharIdx = mNumber.indexOf("@");
				if (atCharIdx > 0) {
					return (String) mNumber.subSequence(0, atCharIdx);
				}
			} else {
				int semicolonIndex = mNumber.indexOf(";");
				if (semicolonIndex > 0) {
					return (String) mNumber.subSequence(0, semicolonIndex);
				}
			}
		}
		return mNumber;
	}

	public void setNumber(@NonNull String number) {
		this.mNumber = number;
	}

	@NonNull
	public String getCombinedNumberLabel(@NonNull Context context) {
		String label = getSubTypeString(context);
		if (TextUtils.isEmpty(label)) {
			label = "";
		}

		String customLabel = "";
		switch (getMainType()) {
			case SIP_ADDRESS:
				customLabel = context.getResources().getString(R.string.tPhoneTypeSoftphone);
				break;
			case IM_CUSTOM:
				customLabel = context.getResources().getString(R.string.tPhoneTypeCustom);
				break;
			default:
				break;
		}

		if (customLabel.equals(label)) {
			return customLabel;
		}

		if (!customLabel.isEmpty()) {
			customLabel += '/';
		}

		return customLabel + label;
	}

	/**
	 * Only PHONE_NUMBER lets Android build labels from the stored custom label; IM_CUSTOM uses
	 * only app strings, and SIP_ADDRESS uses SipAddress labels for home, work and mobile and a
	 * generic SIP label for anything else. Every main kind is handled above, so the empty string
	 * is reached only if a kind is added without a branch.
	 */
	public String getSubTypeString(@NonNull Context context) {
		// Maybe we should cache these short strings in a pool.
		if (mMainType == MainType.PHONE_NUMBER) {
			switch (mSubType) {
				case SOFTPHONE_CODE:
					return context.getString(R.string.tPhoneTypeSoftphone);

				case Phone.TYPE_CUSTOM:
				case Phone.TYPE_HOME:
				case Phone.TYPE_MOBILE:
				case Phone.TYPE_WORK:
				case Phone.TYPE_FAX_WORK:
				case Phone.TYPE_FAX_HOME:
				case Phone.TYPE_PAGER:
				case Phone.TYPE_MAIN:
					return Phone.getTypeLabel(context.getResources(), mSubType,
							mSubTypeLabel).toString();
				default:
					return context.getString(R.string.tPhoneTypeOther);
			}
		} else if (mMainType == MainType.IM_CUSTOM) {
			switch(mSubType) {
				case SOFTPHONE_CODE:
					return context.getString(R.string.tPhoneTypeSoftphone);
				case SIP_ADDRESS_TYPE_JABBER:
					return context.getString(R.string.tPhoneTypeJabber);
				case Im.PROTOCOL_CUSTOM:
				case Phone.TYPE_CUSTOM:
					return context.getString(R.string.tPhoneTypeCustom);
				default:
					return context.getString(R.string.tPhoneTypeOther);
			}
		} else if (mMainType == MainType.SIP_ADDRESS) {
			switch(mSubType) {
				case Phone.TYPE_HOME:
				case Phone.TYPE_WORK:
				case Phone.TYPE_MOBILE:
					return SipAddress.getTypeLabel(context.getResources(), mSubType,
							mSubTypeLabel).toString();
				default:
					return context.getString(R.string.tSipAddressLabel);

			}
		}
		return "";
	}

	public boolean isCustom() {
		// && binds tighter than ||, so this reads as three separate cases; every SIP_ADDRESS
		// counts as custom whatever its subtype.
		return mMainType == MainType.PHONE_NUMBER && mSubType == Phone.TYPE_CUSTOM
				|| mMainType == MainType.IM_CUSTOM && (mSubType == -1 || mSubType == Phone.TYPE_CUSTOM)
				|| mMainType == MainType.SIP_ADDRESS;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Stores the enum by ordinal, so reordering or inserting MainType constants changes what
		// old parcels decode to.
		dest.writeInt(this.mMainType.ordinal());
		dest.writeInt(this.mSubType);
		dest.writeString(this.mNumber);
		dest.writeString(this.mSubTypeLabel);
	}

	protected PhoneNumber(Parcel in) {
		// Java evaluates arguments left to right, so the reads happen in the same order
		// writeToParcel wrote them; an ordinal out of range throws from values()[].
		this(MainType.values()[in.readInt()], in.readInt(), in.readString(), in.readString());
	}

	public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
		@Override
		public PhoneNumber createFromParcel(Parcel source) {
			return new PhoneNumber(source);
		}

		@Override
		public PhoneNumber[] newArray(int size) {
			return new PhoneNumber[size];
		}
	};
}
