/*
 * Holds one contact search hit as strings that are never null, created only through the nested
 * Builder, whose setters chain in any order and accept null. Display name, avatar URI and unique
 * identifier are derived from those strings on each call; the bitmap and presence are always null.
 */
package com.lanvino.common.util.t9;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;

/**
 * Immutable row of a contact search: the contact and the piece of its data (a number or an
 * address, with its type label) that the query found.
 */
public final class ContactDataItem implements IPersonListItem, IQueryPersonItem, IdentifiableChipEntry {

    /**
     * Each field is non-null by construction, which lets the getters return them without checks.
     */
    @NonNull
    private final String mId;
    @NonNull
    private final String mFirstName;
    @NonNull
    private final String mLastName;
    @NonNull
    private final String mQueryData;
    @NonNull
    private final String mQueryDataType;
    @NonNull
    private final String mImageUri;

    /** null values from the builder are stored as empty strings. */
    private ContactDataItem(Builder builder) {
        mId = builder.mId == null ? "" : builder.mId;
        mFirstName = builder.mFirstName == null ? "" : builder.mFirstName;
        mLastName = builder.mLastName == null ? "" : builder.mLastName;
        mQueryData = builder.mQueryData == null ? "" : builder.mQueryData;
        mQueryDataType = builder.mQueryDataType == null ? "" : builder.mQueryDataType;
        // The image URI is kept as text; getAvatarUri parses it on each call.
        mImageUri = builder.mImageUri == null ? "" : builder.mImageUri;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    @Override
    public String getFirstName() {
        return mFirstName;
    }

    @NonNull
    @Override
    public String getLastName() {
        return mLastName;
    }

    /** First and last name, joined by a space when both are there. */
    @NonNull
    @Override
    public String getDisplayName() {
        // Example: first name "Ann" with an empty last name gives "Ann ", trimmed to "Ann"; both
        // empty give an empty string.
        return (mFirstName + " " + mLastName).trim();
    }

    @NonNull
    public String getQueryData() {
        return mQueryData;
    }

    @NonNull
    public String getQueryDataType() {
        return mQueryDataType;
    }

    @NonNull
    public String getImageUri() {
        return mImageUri;
    }

    @Nullable
    @Override
    public Uri getAvatarUri() {
        // No stored image URI yields null rather than a parsed Uri.
        return TextUtils.isEmpty(mImageUri) ? null : Uri.parse(mImageUri);
    }

    /** A contact's photo is loaded from its URI; nothing is held in memory. */
    @Nullable
    @Override
    public Bitmap getPreloadedBitmap(Context context) {
        return null;
    }

    /** A phone contact carries no presence. */
    @Nullable
    @Override
    public BuddyPresence getPresence() {
        return null;
    }

    /** One row per contact and found data, so two numbers of a contact are told apart. */
    @NonNull
    @Override
    public String getUniqueIdentifier() {
        // Example: id "7" with query data "0891 23" gives "7_0891 23"; without query data the id
        // alone, "7", is used.
        return mQueryData.isEmpty() ? mId : mId + "_" + mQueryData;
    }

    @NonNull
    public static Builder createBuilder() {
        return new Builder();
    }

    /**
     * No setter checks its value, so an item can be built with every field unset.
     */
    public static final class Builder {
        private String mId;
        private String mFirstName;
        private String mLastName;
        private String mQueryData;
        private String mQueryDataType;
        private String mImageUri;

        private Builder() {
        }

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setFirstName(String firstName) {
            mFirstName = firstName;
            return this;
        }

        public Builder setLastName(String lastName) {
            mLastName = lastName;
            return this;
        }

        public Builder setQueryData(String queryData) {
            mQueryData = queryData;
            return this;
        }

        public Builder setQueryDataType(String queryDataType) {
            mQueryDataType = queryDataType;
            return this;
        }

        public Builder setImageUri(String imageUri) {
            mImageUri = imageUri;
            return this;
        }

        /**
         * Each call copies the builder's current values into a new item, so one builder can build
         * several items and later setter calls don't change items already built.
         */
        public ContactDataItem build() {
            return new ContactDataItem(this);
        }
    }
}
