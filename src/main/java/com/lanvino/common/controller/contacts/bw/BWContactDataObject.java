/*
 * An immutable contact record built from a fixed set of string fields, which a contact list uses
 * for sorting, index letters and list rows. Both compareTo and getIndexLetter read the contact
 * sort-order setting from BriaGraph on every call, so the current setting decides the order and
 * the index letters. The list-item methods map onto these fields or return fixed values: the row
 * avatar is always the same bundled drawable, with no URI or presence.
 */
package com.lanvino.common.controller.contacts.bw;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.bumptech.glide.Glide;

/**
 * Ordering, index letters and identity all rest on the name and ID fields set once in the
 * constructor, because there are no setters.
 */
public class BWContactDataObject implements Comparable<BWContactDataObject>, IndexedItem, IPersonListItem {


	@NonNull
	private String mUserID;
	@NonNull
	private String mFirstName;
	@NonNull
	private String mLastName;
	@NonNull
	private String mNumber;
	@NonNull
	private String mExtension;
	@NonNull
	private String mImpId;
	@NonNull
	private String mBridgeId;
	@NonNull
	private String mRoomId;
	@NonNull
	private String mEmail;
	@NonNull
	private String mZip;
	@NonNull
	private String mLocation;
	@NonNull
	private String mMobileNumber;

	public BWContactDataObject(@NonNull String id,
	                           @NonNull String firstName,
	                           @NonNull String lastName,
	                           @NonNull String number,
	                           @NonNull String extension,
	                           @NonNull String imp,
	                           @NonNull String bridgeId,
	                           @NonNull String roomId,
	                           @NonNull String email,
	                           @NonNull String zip,
	                           @NonNull String location,
	                           @NonNull String mobileNumber) {
		mUserID = id;
		mFirstName = firstName;
		mLastName = lastName;
		mNumber = number;
		mExtension = extension;
		mImpId = imp;
		mBridgeId = bridgeId;
		mRoomId = roomId;
		mEmail = email;
		mZip = zip;
		mLocation = location;
		mMobileNumber = mobileNumber;
	}

	@NonNull
	public String getUserID() {
		return mUserID;
	}

	@Override
	@NonNull
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	@NonNull
	public String getLastName() {
		return mLastName;
	}

	@NonNull
	public String getNumber() {
		return mNumber;
	}

	@NonNull
	public String getExtension() {
		return mExtension;
	}

	@NonNull
	public String getImpId() {
		return mImpId;
	}

	@NonNull
	public String getBridgeId() {
		return mBridgeId;
	}

	@NonNull
	public String getRoomId() {
		return mRoomId;
	}

	@NonNull
	public String getEmail() {
		return mEmail;
	}

	@NonNull
	public String getZip() {
		return mZip;
	}

	@NonNull
	public String getLocation() {
		return mLocation;
	}

	@NonNull
	public String getMobileNumber() {
		return mMobileNumber;
	}

	@Override
	public int compareTo(@NonNull final BWContactDataObject o) {
		int res = 0;
		// The setting is read on every comparison, so changing it while a sort runs can give an
		// inconsistent order.
		if (ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings()
				.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName) {
			res = mFirstName.compareToIgnoreCase(o.mFirstName);
			if (res == 0)
				res = mLastName.compareToIgnoreCase(o.mLastName);
		} else {
			res = mLastName.compareToIgnoreCase(o.mLastName);
			if (res == 0)
				res = mFirstName.compareToIgnoreCase(o.mFirstName);
		}
		return res;
	}

	@Override
	public char getIndexLetter() {
		char indexChar;
		// Only the LastName setting picks the last name here; any other value uses the first name,
		// which differs from compareTo's choice of branch.
		if (ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings()
				.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName) {
			// An empty name gives a space instead of throwing on charAt(0).
			indexChar = !TextUtils.isEmpty(getLastName()) ? getLastName().charAt(0) : ' ';
		} else {
			indexChar = !TextUtils.isEmpty(getFirstName()) ? getFirstName().charAt(0) : ' ';
		}
		// Only letters are upper-cased, so "émile" gives 'É' while "3com" keeps '3' and an empty
		// name keeps ' '.
		if (Character.isLetter(indexChar))
			indexChar = Character.toUpperCase(indexChar);
		return indexChar;
	}

	@NonNull
	@Override
	public String getUniqueIdentifier() {
		return mUserID;
	}

	@NonNull
	@Override
	public String getDisplayName() {
		// Only the first name is returned; the last name is not part of the display name.
		return mFirstName;
	}

	@Nullable
	@Override
	public Bitmap getPreloadedBitmap(final Context context) {
		// Glide's get() blocks the calling thread until the 100x100 bitmap is decoded. Any failure
		// is printed and turned into a null return rather than thrown.
		try {
			return Glide.with(context).asBitmap().load(R.drawable.more_broadband).into(100,100).get();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	@Override
	public Uri getAvatarUri() {
		return null;
	}

	@Override
	public BuddyPresence getPresence() {
		return null;
	}


}
