/*
 * Immutable row for a T9 contact search result, holding a contact id, match type, display name,
 * number, number type and an optional image as a URI or raw bytes. Instances are made only through
 * createBuilder(), chained setters and build(), which hands the builder to the private
 * constructor. The unique identifier is the contact id, so rows of one contact with different
 * numbers share an identifier.
 */
package com.lanvino.common.util.t9;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;

public final class T9ListItem implements IdentifiableDataItem {

    @NonNull
    private final String mContactId;
    private final int mMatchType;

    @NonNull
    private final String mDisplayName;

    @NonNull
    private final String mNumber;

    private final int mNumberType;

    @Nullable
    private final String mImageUri;

    @Nullable
    private final byte[] mImageBytes;

    /**
     * Display name, number and image URI fall back to an empty string when set to null, so
     * getImageUri never returns null; the contact id and image bytes are taken as given.
     */
    private T9ListItem(Builder builder) {
        mContactId = builder.mContactId;
        mMatchType = builder.mMatchType;

        // null values from the builder are replaced with empty strings
        mDisplayName = (null == builder.mName) ? "" : builder.mName;
        mNumber = (null == builder.mData) ? "" : builder.mData;
        mNumberType = builder.mNumberType;
        mImageUri = (null == builder.mImageUri) ? "" : builder.mImageUri;
        // The byte array is kept by reference, not copied, so later changes the caller makes to it
        // show through getImageBytes.
        mImageBytes = builder.mImageBytes;
    }

    @NonNull
    public String getContactId() {
        return mContactId;
    }

    public int getMatchType() {
        return mMatchType;
    }

    @NonNull
    public String getDisplayName() {
        return mDisplayName;
    }

    @NonNull
    public String getNumber() {
        return mNumber;
    }

    public int getNumberType() {
        return mNumberType;
    }

    @Nullable
    public String getImageUri() {
        return mImageUri;
    }

    @Nullable
    public byte[] getImageBytes() {
        return mImageBytes;
    }

    @NonNull
    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    @NonNull
    public String getUniqueIdentifier() {
        return mContactId;
    }

    /**
     * Defaults are empty strings for the id, name, number and URI, zero for both int types and
     * null for the bytes; each setter returns the builder for chaining, and each build call makes
     * a separate item.
     */
    public static final class Builder {
        private String mContactId = "";
        private int mMatchType;
        private String mName = "";
        private String mData = "";
        private int mNumberType;
        private String mImageUri = "";
        private byte[] mImageBytes = null;

        private Builder() {
        }

        public Builder setContactId(@NonNull String contactId) {
            mContactId = contactId;
            return this;
        }

        public Builder setDisplayName(String name) {
            mName = name;
            return this;
        }

        public Builder setNumber(String data) {
            mData = data;
            return this;
        }

        public Builder setNumberType(int numberType) {
            mNumberType = numberType;
            return this;
        }

        public Builder setMatchType(int aMatchType) {
            mMatchType = aMatchType;
            return this;
        }

        public Builder setImageUri(String imageUri) {
            mImageUri = imageUri;
            return this;
        }

        public Builder setImageBytes(byte[] imageBytes) {
            mImageBytes = imageBytes;
            return this;
        }

        public T9ListItem build() {
            return new T9ListItem(this);
        }
    }
}
