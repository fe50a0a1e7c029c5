/*
 * Value object for one list row: an integer id, a required primary text and an optional secondary
 * text, which the adapter hides when it is null. equals and hashCode use all three fields and
 * treat two null secondary texts as equal. It implements Parcelable by writing and reading the
 * fields in the same fixed order.
 */
package com.lanvino.common.uiframework.lists.array;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ArrayListItem implements Parcelable {

    public int id;
    @NonNull
    public String primaryText;
    @Nullable
    public String secondaryText;

    public ArrayListItem(final int id, @NonNull final String primaryText, @Nullable final String secondaryText) {
        this.id = id;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public ArrayListItem(final int id, @NonNull final String primaryText) {
        this(id, primaryText, null);
    }

    /**
     * Used by Android to rebuild items and item arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<ArrayListItem> CREATOR = new Creator<ArrayListItem>() {
        @Override
        public ArrayListItem createFromParcel(@NonNull final Parcel parcel) {
            return new ArrayListItem(parcel);
        }

        @Override
        public ArrayListItem[] newArray(final int i) {
            return new ArrayListItem[i];
        }
    };

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArrayListItem)) {
            return false;
        }

        final ArrayListItem other = (ArrayListItem) obj;

        if (id != other.id) {
            return false;
        }
        // Relies on primaryText being non-null, as its annotation requires.
        if (!primaryText.equals(other.primaryText)) {
            return false;
        }

        // Equal only if both secondary texts are null or both are equal strings; for example, null
        // versus "" gives false.
        if (secondaryText != null) {
            return secondaryText.equals(other.secondaryText);
        } else if (other.secondaryText != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the multiplier 31 and uses 0 for a null secondary text, so
        // items that are equal under equals get the same hash.
        int result = id;
        result = 31 * result + primaryText.hashCode();
        result = 31 * result + (secondaryText != null ? secondaryText.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ArrayListItem{" +
                "id=" + id +
                ", primaryText='" + primaryText + '\'' +
                ", secondaryText='" + secondaryText + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only an int and strings, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel parcel, final int flags) {
        // The write order id, primaryText, secondaryText must match the read order in the Parcel
        // constructor.
        parcel.writeInt(id);
        parcel.writeString(primaryText);
        parcel.writeString(secondaryText);
    }

    /**
     * Reads fields in the order writeToParcel wrote them; a null secondaryText is restored as
     * null.
     */
    protected ArrayListItem(@NonNull final Parcel parcel) {
        id = parcel.readInt();
        primaryText = parcel.readString();
        secondaryText = parcel.readString();
    }
}
