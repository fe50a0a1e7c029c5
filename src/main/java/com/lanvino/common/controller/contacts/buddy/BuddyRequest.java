/*
 * Holds one pending buddy request (address, display name, account nickname, request type and a new
 * flag) as a plain value that person lists can show and that can travel as a Parcelable or
 * Serializable. Equality and hashing use only the account nickname, type and address, so two
 * requests that differ just in display name or new flag count as the same. The protected parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR
 * rebuilds instances through it.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.modules.glide.GlideApp;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

import java.io.Serializable;

public class BuddyRequest implements IBuddyRequest, Parcelable, IPersonListItem, Serializable {

	private String mUri         = null,
					mDisplayName = null,
					mAccountNick= null;
	private EBuddyRequestType mType = null;
	private boolean mIsNewRequest = false;
	
	public BuddyRequest(String uri, String dispName, String AccountNick, EBuddyRequestType type, boolean isNew) {
		super();
		mUri = uri;
		mDisplayName = dispName;
		mAccountNick = AccountNick;
		mType = type;
		mIsNewRequest = isNew;
	}

	@Override public String getUri() {
		return mUri;
	}
	
	@Override public void setUri(String uri) {
		mUri = uri;
	}
	
	@Override public String getDisplayName() {
		return mDisplayName;
	}
	@Nullable @Override public Bitmap getPreloadedBitmap(Context context) {
		try {
			// Glide loads a fixed drawable at 100 by 100 pixels, and get() blocks the calling
			// thread until loading ends; any failure is printed and null is returned.
			return GlideApp.with(context).asBitmap().load(R.drawable.xmpp_buddy_request_avatar).into(100, 100).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override public void setDisplayName(String dispName) {
		mDisplayName = dispName;
	}

	@Override public EBuddyRequestType getType() {
		return mType;
	}
	
	@Override public void setType(EBuddyRequestType type) {
		mType = type;
	}
	
	@Override public boolean isNewRequest() {
		return mIsNewRequest;
	}
	
	@Override public void setIsNewRequest(boolean isNew) {
		mIsNewRequest = isNew;
	}

	@Override public String getAccountNickname() {
		return mAccountNick;
	}

	@Override public void setAccountNickname(String accountNick) {
		mAccountNick = accountNick;
	}

	/**
	 * Hashes the same three fields that equals compares, with 0 for a null field, so equal
	 * requests always hash alike.
	 */
	@Override public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mAccountNick == null) ? 0 : mAccountNick.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
		return result;
	}

	@Override public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals a BuddyRequest, even
		// with the same fields.
		if (getClass() != obj.getClass())
			return false;
		BuddyRequest other = (BuddyRequest) obj;
		if (mAccountNick == null) {
			if (other.mAccountNick != null)
				return false;
		} else if (!mAccountNick.equals(other.mAccountNick))
			return false;
		// Enum constants are singletons, so a reference comparison is enough and also covers two
		// null types.
		if (mType != other.mType)
			return false;
		if (mUri == null) {
			if (other.mUri != null)
				return false;
		} else if (!mUri.equals(other.mUri))
			return false;
		return true;
	}

	@Override public String toString() {
		return "BuddyRequest [uri=" + mUri + ", displayName=" + mDisplayName
				+ ", accId=" + mAccountNick + ", type=" + mType + ", isNew="
				+ mIsNewRequest + "]";
	}
	
	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeString(this.mUri);
		dest.writeString(this.mDisplayName);
		dest.writeString(this.mAccountNick);
		// Type is stored as its ordinal, with -1 marking null, so reordering the enum constants
		// changes which type a parcel decodes to.
		dest.writeInt(this.mType == null ? -1 : this.mType.ordinal());
		dest.writeByte(this.mIsNewRequest ? (byte) 1 : (byte) 0);
	}

	protected BuddyRequest(@NonNull Parcel in) {
		this.mUri = in.readString();
		this.mDisplayName = in.readString();
		this.mAccountNick = in.readString();
		int tmpMType = in.readInt();
		// Reverses the -1 or ordinal encoding; an ordinal outside the enum's range throws.
		this.mType = tmpMType == -1 ? null : EBuddyRequestType.values()[tmpMType];
		this.mIsNewRequest = in.readByte() != 0;
	}

	@Override public BuddyPresence getPresence() {
		return null;
	}



	/**
	 * A request carries a single name, so the whole display name serves as first name and the last
	 * name is null.
	 */
	@Override public String getFirstName() {
		return mDisplayName;
	}

	@Override public String getLastName() {
		return null;
	}

	@NonNull @Override public String getUniqueIdentifier() {
		return mUri;
	}
	public static final Creator<BuddyRequest> CREATOR = new Creator<BuddyRequest>() {
		@Override public BuddyRequest createFromParcel(@NonNull Parcel source) {
			return new BuddyRequest(source);
		}

		@Override public BuddyRequest[] newArray(int size) {
			return new BuddyRequest[size];
		}
	};

	/**
	 * Only available char is null, as this is not indexable person
	 */
	@Override public char getIndexLetter() {
		return 0;
	}

	@Nullable @Override public Uri getAvatarUri() {
		return null;
	}
}
