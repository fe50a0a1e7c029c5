/*
 * Pairs a screen's persistence key with an overlay id and writes both to a Parcel, so the pair
 * survives in saved state.
 */
package com.lanvino.common.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Names an overlay (a dialog) of a screen in a saved state: the screen's persistence key and the
 * overlay's id.
 */
public class OverlayStorageKey implements Parcelable {

    private final String mScreenPersistenceKey;
    private final int mOverlayId;

    public OverlayStorageKey(String screenPersistenceKey, int overlayId) {
        mScreenPersistenceKey = screenPersistenceKey;
        mOverlayId = overlayId;
    }

    public String getScreenPersistenceKey() {
        return mScreenPersistenceKey;
    }

    public int getOverlayId() {
        return mOverlayId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel must read the fields in this same order, string then int; changing one
        // side alone shifts the values.
        dest.writeString(mScreenPersistenceKey);
        dest.writeInt(mOverlayId);
    }

    /**
     * The framework looks up this field by name to rebuild keys from a Parcel.
     */
    public static final Creator<OverlayStorageKey> CREATOR = new Creator<OverlayStorageKey>() {
        @Override
        public OverlayStorageKey createFromParcel(Parcel source) {
            return new OverlayStorageKey(source.readString(), source.readInt());
        }

        @Override
        public OverlayStorageKey[] newArray(int size) {
            return new OverlayStorageKey[size];
        }
    };
}
