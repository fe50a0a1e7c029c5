/*
 * Describes a favorite entry as a StorIO row of the Favorites table, with id, name, optional
 * address, an action code and an optional image URI. The same object also travels as a Parcelable
 * or Serializable and serves list and indexer views through IndexedItem and IPersonListItem. The
 * Builder collects fields and calls the full constructor, and equals and hashCode compare all five
 * stored fields.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StorIOSQLiteType(table = "Favorites", generateTableClass = false)
public class FavoriteDataItem implements IndexedItem, IdentifiableDataItem, Serializable, Parcelable, IPersonListItem {

	/**
	 * Source-only marker limiting int parameters to the three ACTION_TYPE values; nothing checks
	 * them at runtime, and the database column holds any int.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({ACTION_TYPE_NONE, ACTION_TYPE_CALL, ACTION_TYPE_MESSAGE})
	public @interface ActionType {
	}

	public static final int ACTION_TYPE_NONE = 0;
	public static final int ACTION_TYPE_CALL = 1;
	public static final int ACTION_TYPE_MESSAGE = 2;

	private static final long serialVersionUID = 1L;

	@StorIOSQLiteColumn(name = "_id", key = true)
	public int id;

	@StorIOSQLiteColumn(name = "name")
	@NonNull
	public String name = "Unknown";

	@StorIOSQLiteColumn(name = "preferred_address")
	@Nullable
	public String preferredAddress;

	@StorIOSQLiteColumn(name = "preferred_action")
	public int preferredAction;

	@StorIOSQLiteColumn(name = "image_uri")
	@Nullable
	public String imageUri;

	/**
	 * Leaves name at "Unknown" and the other fields at Java defaults, so preferredAction starts at
	 * ACTION_TYPE_NONE.
	 */
	FavoriteDataItem() {
	}

	public FavoriteDataItem(int id, @NonNull String name, @Nullable String preferredAddress, @ActionType int preferredAction, @Nullable String imageUri) {
		this.id = id;
		this.name = name;
		this.preferredAddress = preferredAddress;
		this.preferredAction = preferredAction;
		this.imageUri = imageUri;
	}

	/**
	 * Field order must match writeToParcel exactly: int, string, string, int, string.
	 */
	protected FavoriteDataItem(@NonNull Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.preferredAddress = in.readString();
		this.preferredAction = in.readInt();
		this.imageUri = in.readString();
	}

	public static Builder builder(int id, @NonNull String name) {
		return new Builder(id, name);
	}

	@Override
	public char getIndexLetter() {
		// charAt(0) throws on an empty name; the "Unknown" default only covers the no-arg
		// constructor.
		return name.charAt(0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FavoriteDataItem)) return false;

		FavoriteDataItem that = (FavoriteDataItem) o;

		if (id != that.id) return false;
		if (preferredAction != that.preferredAction) return false;
		if (!name.equals(that.name)) return false;
		// Null-safe field comparisons: two items match only if both addresses are null or both are
		// equal, and the image URI is compared the same way.
		if (preferredAddress != null ? !preferredAddress.equals(that.preferredAddress) : that.preferredAddress != null) return false;
		return imageUri != null ? imageUri.equals(that.imageUri) : that.imageUri == null;

	}

	@Override
	public int hashCode() {
		// Mixes the same five fields equals compares, with null counting as 0, so equal items hash
		// alike.
		int result = id;
		result = 31 * result + name.hashCode();
		result = 31 * result + (preferredAddress != null ? preferredAddress.hashCode() : 0);
		result = 31 * result + preferredAction;
		result = 31 * result + (imageUri != null ? imageUri.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "FavoriteDataItem{" +
				"mId=" + id +
				", mName='" + name + '\'' +
				", mPreferredAddress='" + preferredAddress + '\'' +
				", mPreferredAction=" + preferredAction +
				", mImageUri='" + imageUri + '\'' +
				'}';
	}

	@NonNull
	@Override
	public String getUniqueIdentifier() {
		// The numeric id as text, e.g. id 42 gives "42".
		return String.valueOf(id);
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.preferredAddress);
		dest.writeInt(this.preferredAction);
		dest.writeString(this.imageUri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getFirstName() {
		return this.name;
	}

	@Override
	public String getLastName() {
		return "";
	}

	@Nullable
	@Override
	public Bitmap getPreloadedBitmap(Context context) {
		return null;
	}

	@Override
	public BuddyPresence getPresence() {
		return null;
	}

	@NonNull
	@Override
	public String getDisplayName() {
		return name;
	}

	@Nullable
	@Override
	public Uri getAvatarUri() {
		// An empty or null imageUri gives null instead of a Uri parsed from an empty string.
		return !TextUtils.isEmpty(imageUri) ? Uri.parse(imageUri) : null;
	}

	public static final Creator<FavoriteDataItem> CREATOR = new Creator<FavoriteDataItem>() {
		@Override
		public FavoriteDataItem createFromParcel(@NonNull Parcel in) {
			return new FavoriteDataItem(in);
		}

		@Override
		public FavoriteDataItem[] newArray(int size) {
			return new FavoriteDataItem[size];
		}
	};

	public static class Builder {

		private int mId;

		@NonNull
		private String mName;

		@Nullable
		private String mPreferredAddress;

		/**
		 * Left unset, this stays 0, which is ACTION_TYPE_NONE.
		 */
		private
		@ActionType
		int mPreferredAction;

		@Nullable
		private String mImageUri;

		public Builder(int id, @NonNull String name) {
			mId = id;
			mName = name;
		}

		public Builder setPreferredAddress(@Nullable String preferredAddress) {
			mPreferredAddress = preferredAddress;
			return this;
		}

		public Builder setPreferredAction(@ActionType int preferredAction) {
			mPreferredAction = preferredAction;
			return this;
		}

		public Builder setImageUri(@Nullable String imageUri) {
			mImageUri = imageUri;
			return this;
		}

		/**
		 * Makes a new item on each call, so one Builder can produce several items.
		 */
		public FavoriteDataItem build() {
			return new FavoriteDataItem(mId, mName, mPreferredAddress, mPreferredAction, mImageUri);
		}
	}
}
