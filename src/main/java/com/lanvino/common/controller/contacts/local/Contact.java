/*
 * Holds one contact: its source type and string ID fixed at construction, plus optional name,
 * company, SIP, extension/domain, photo and friend-group fields and three mutable lists of phones,
 * softphones and e-mails. Phone and e-mail lists have no setters, so callers fill them through the
 * live lists the getters return. The photo bitmap is filled lazily by getPhotoAsMaybe, which
 * caches it on this object. equals and hashCode compare content rather than identity, treating
 * null and empty strings alike, so records with different IDs or types can be equal.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.util.AndroidUtils;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;

public class Contact {
    /** Identifies contact type. */
    public enum Type {
        /** Default type not known */
        UNKNOWN,

        /** Contact read from local address book. */
        LOCAL,

        /** Imported from IMPS buddy list. */
        BUDDY,

        /** Combined contact. */
        LOCAL_AND_BUDDY,

        /** Voice mail account contact. */
        VOICE_MAIL,

        /** Actual LDAP contact. */
        LDAP,

        /* Genband friend contact. */
        GENBAND_FRIEND,

        /* Genband directory contact. */
        GENBAND_DIRECTORY,

        /* Broadworks contact. */
        BROADWORKS;

    }

    /**
     * Not compared by equals, so contacts of different types can still be equal; package code may
     * change it through setType.
     */
    private @NonNull Type mType;
    private @NonNull String mId;

    /**
     * Defaults to 0 until setRawId is called; only package code can read or write it.
     */
    private @IntRange(from=0) int mRawId;
    private @Nullable String mBuddyKey;
    private @Nullable String mFriendKey;
    private @Nullable String mDisplayName;
    private @Nullable String mFirstName;
    private @Nullable String mLastName;
    private @Nullable String mCompany;
    private @Nullable String mSipAddress;
    private @Nullable String mPhotoUri;
    /**
     * Starts as an empty string so the getter can promise a non-null value; the setter does not
     * check its argument.
     */
    private @NonNull String mRingToneUri = "";
    @Deprecated
    private @Nullable BuddyPresence mPresence;
    private @Nullable String mExtension;
    private @Nullable String mDomain;
    private @Nullable String mNickName;
    private @Nullable Bitmap mPhoto;
    private @Nullable String mFriendGroup;

    /**
     * Order matters: equals compares these lists position by position, and getAllPhoneNumbers
     * keeps this order.
     */
    private @NonNull ArrayList<PhoneNumber> mPhones = new ArrayList<>();
    private @NonNull ArrayList<ContactEmailAddressData> mEmails = new ArrayList<>();
    private @NonNull ArrayList<PhoneNumber> mSoftphones = new ArrayList<>();

    /** Minimal constructor which guarantees that contact has to have specific type and ID. */
    public Contact(@NonNull Type type, @NonNull String id) {
        mType = type;
        mId = id;
    }

    /** Copy constructor. Phone, softphone and e-mail lists are copied into new lists. */
    public Contact(@NonNull Contact other) {
        mType = other.mType;
        mId = other.mId;
        mRawId = other.mRawId;
        mBuddyKey = other.mBuddyKey;
        mFriendKey = other.mFriendKey;
        mDisplayName = other.mDisplayName;
        mFirstName = other.mFirstName;
        mLastName = other.mLastName;
        mCompany = other.mCompany;
        mSipAddress = other.mSipAddress;
        // addAll copies element references, so the new lists are separate but share the
        // PhoneNumber and e-mail objects with the source; the bitmap below is shared the same way.
        mPhones.addAll(other.mPhones);
        mEmails.addAll(other.mEmails);
        mPhotoUri = other.mPhotoUri;
        mRingToneUri = other.mRingToneUri;
        mPresence = other.mPresence;
        mExtension = other.mExtension;
        mDomain = other.mDomain;
        mSoftphones.addAll(other.mSoftphones);
        mNickName = other.mNickName;
        mPhoto = other.mPhoto;
        mFriendGroup = other.mFriendGroup;
    }

    public @NonNull Type getType() { return mType; }
    public @NonNull String getId() { return mId; }
    /**
     * Empty IDs map to -1; any other ID must parse as an int, or Integer.valueOf throws
     * NumberFormatException.
     */
    @Deprecated public int getIntId() { return mId.isEmpty() ? -1 : Integer.valueOf(mId); }

    public @Nullable String getBuddyKey() { return mBuddyKey; }
    public void setBuddyKey(@Nullable String buddyKey) { mBuddyKey = buddyKey; }

    public @Nullable String getFriendKey() { return mFriendKey; }
    public void setFriendKey(@Nullable String friendKey) { mFriendKey = friendKey; }

    public @Nullable String getDisplayName() { return mDisplayName; }
    public void setDisplayName(@Nullable String displayName) { mDisplayName = displayName; }

    public @Nullable String getFirstName() { return mFirstName; }
    public void setFirstName(@Nullable String firstName) { mFirstName = firstName; }

    public @Nullable String getLastName() { return mLastName; }
    public void setLastName(@Nullable String lastName) { mLastName = lastName; }

    public @Nullable String getCompany() { return mCompany; }
    public void setCompany(@Nullable String company) { mCompany = company; }

    public @Nullable String getSipAddress() { return mSipAddress; }
    public void setSipAddress(@Nullable String sipAddress) { mSipAddress = sipAddress; }

    /**
     * Returns the live list, not a copy, so adding to it changes this contact and its equals and
     * hashCode results.
     */
    public @NonNull ArrayList<PhoneNumber> getPhones() { return mPhones; }
    public @NonNull ArrayList<ContactEmailAddressData> getEmails() { return mEmails; }

    public @Nullable String getPhotoUri() { return mPhotoUri; }
    public void setPhotoUri(@Nullable String photoUri) { mPhotoUri = photoUri; }

    public @NonNull String getRingToneUri() { return mRingToneUri; }
    public void setRingToneUri(@NonNull String ringToneUri) { mRingToneUri = ringToneUri; }

    public @NonNull ArrayList<PhoneNumber> getSoftphones() { return mSoftphones; }

    public @Nullable String getExtension() { return mExtension; }
    public void setExtension(@Nullable String extension) { mExtension = extension; }

    @Deprecated
    public @Nullable BuddyPresence getPresence() { return mPresence; }
    @Deprecated
    public void setPresence(@Nullable BuddyPresence presence) { mPresence = presence; }

    public @Nullable String getDomain() { return mDomain; }
    public void setDomain(@Nullable String domain) { mDomain = domain; }

    public @Nullable String getNickname() { return mNickName; }
    public void setNickname(@Nullable String nickname) { mNickName = nickname; }

    public void setPhoto(@Nullable Bitmap photo) { mPhoto = photo; }

    public @Nullable String getFriendGroup() { return mFriendGroup; }
    public void setFriendGroup(@Nullable String friendGroup) { mFriendGroup = friendGroup; }

    /**
     * Package-private so only code in this package can retype a contact, for example to
     * LOCAL_AND_BUDDY.
     */
    void setType(@NonNull Type type) { mType = type; }
    @IntRange(from = 0) int getRawId() { return mRawId; }
    void setRawId(@IntRange(from=0) int rawId) { mRawId = rawId; }

    @Nullable Bitmap getPhoto() { return mPhoto; }

    public boolean isBuddy() {
        // The combined type counts as a buddy too, so LOCAL_AND_BUDDY contacts pass this check
        // alongside BUDDY ones.
        return mType == Type.BUDDY || mType == Type.LOCAL_AND_BUDDY;
    }

    public boolean hasPhoto() {
        // True as soon as a URI is set, even if the thumbnail has not been loaded yet or later
        // fails to load.
        return mPhoto != null || !TextUtils.isEmpty(mPhotoUri);
    }

    /** Returns the cached photo, or loads and caches the thumbnail from the photo URI if available. */
    public @NonNull Maybe<Bitmap> getPhotoAsMaybe(@NonNull Context context) {
        // Nothing runs until subscription, and each subscription re-runs this body; after one
        // successful load later subscribers get the cached bitmap at once.
        return Maybe.create(e -> {
            if (mPhoto != null) {
                e.onSuccess(mPhoto);
            }
            else if (!TextUtils.isEmpty(mPhotoUri)) {
                try {
                    // Writes the loaded bitmap into the shared field, so it also changes getPhoto,
                    // and equals results against contacts holding no bitmap.
                    mPhoto = AndroidUtils.loadContactThumbnail(context, mPhotoUri, new int[] { 0, 0 });
                    if (mPhoto != null) {
                        e.onSuccess(mPhoto);
                        return;
                    }
                    else {
                        // A null result from the loader ends the Maybe empty, and the field stays
                        // null so a later subscription tries again.
                        e.onComplete();
                    }
                }
                catch (Exception ex) {
                    // Loader exceptions reach the subscriber as errors rather than being thrown
                    // from subscribe.
                    e.onError(ex);
                }
            }
            else {
                e.onComplete();
            }
        });
    }

    /** Returns extension joined with domain, or an empty string if either is missing. */
    public @NonNull String getExtensionWithDomain() {
        // Both parts must be non-empty: extension "100" with a null domain gives "", and only when
        // both are set is the joining left to ImpsUtils.
        return !TextUtils.isEmpty(mExtension) && !TextUtils.isEmpty(mDomain) ?
                ImpsUtils.getAddressWithDomain(mExtension, mDomain) : "";
    }

    /** Returns all known phone numbers: phones first, then softphones, then the SIP address if set. */
    public @NonNull List<PhoneNumber> getAllPhoneNumbers() {
        // Builds a fresh list on every call, so changes to the result do not reach this contact;
        // two phones, one softphone and a SIP address give four entries.
        List<PhoneNumber> allNumbers = new ArrayList<>();
        allNumbers.addAll(mPhones);
        allNumbers.addAll(mSoftphones);
        if (!TextUtils.isEmpty(mSipAddress)) {
            // The SIP address is wrapped as a new PhoneNumber with the SIP main type, so callers
            // can treat it like any other number.
            allNumbers.add(new PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, PhoneNumber.SIP_ADDRESS_CODE, mSipAddress));
        }
        return allNumbers;
    }

    /** Null and empty strings are treated as equal; IDs, keys and display name are not compared. */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof Contact)) {
            return false;
        }

        // Type, domain, nickname, ring tone and presence are not compared either; only the fields
        // below decide equality.
        Contact other = (Contact) o;
        // hashCode below uses only values compared here, so equal contacts hash alike.
        return
            custEquals(getFirstName(), other.getFirstName()) &&
            custEquals(getLastName(), other.getLastName()) &&
            custEquals(getCompany(), other.getCompany()) &&
            custEquals(getExtension(), other.getExtension()) &&
            custEquals(getSipAddress(), other.getSipAddress()) &&
            hasPhoto() == other.hasPhoto() &&
            custEquals(mPhotoUri, other.mPhotoUri) &&
            (mPhoto == other.mPhoto || (mPhoto != null && other.mPhoto != null && mPhoto.sameAs(other.mPhoto))) &&
            phoneNumberListEquals(getPhones(), other.getPhones()) &&
            phoneNumberListEquals(getSoftphones(), other.getSoftphones()) &&
            mEmails.size() == other.mEmails.size() &&
            TextUtils.equals(mFriendGroup, other.mFriendGroup) &&
            conatctEmailsEquals(mEmails, other.mEmails); // Compare only after all size checks in order to avoid index out of range
    }

    /** Consistent with equals: null and empty strings hash alike; photo bitmap and labels are not hashed. */
    @Override
    public int hashCode() {
        // Classic 17/31 accumulation; mapping empty strings to 0 makes null and "" hash alike,
        // matching custEquals.
        int result = 17;
        for (String s : new String[] { mFirstName, mLastName, mCompany, mExtension, mSipAddress, mPhotoUri, mFriendGroup }) {
            result = 31 * result + (TextUtils.isEmpty(s) ? 0 : s.hashCode());
        }
        // Bitmap pixels are not hashed, only this flag, so contacts that differ only in bitmap
        // content share a hash, which the hashCode contract allows.
        result = 31 * result + (hasPhoto() ? 1 : 0);
        for (PhoneNumber n : mPhones) {
            // Only the number text is hashed; types and labels are left out, which keeps equal
            // contacts hashing alike because equals checks more than this.
            result = 31 * result + (TextUtils.isEmpty(n.getNumber()) ? 0 : n.getNumber().hashCode());
        }
        for (PhoneNumber n : mSoftphones) {
            result = 31 * result + (TextUtils.isEmpty(n.getNumber()) ? 0 : n.getNumber().hashCode());
        }
        for (ContactEmailAddressData e : mEmails) {
            result = 31 * result + (TextUtils.isEmpty(e.getEmail()) ? 0 : e.getEmail().hashCode());
        }
        // List sizes are mixed in last; empty entries still count here even though their text
        // contributed 0.
        result = 31 * result + mPhones.size();
        result = 31 * result + mSoftphones.size();
        return 31 * result + mEmails.size();
    }

    /**
     * Positional comparison: the same numbers in a different order make the lists unequal.
     */
    private static boolean phoneNumberListEquals(@NonNull List<PhoneNumber> l1, @NonNull List<PhoneNumber> l2) {
        if (l1.size() != l2.size()) {
            return false;
        }

        for (int i = 0; i < l1.size(); i++) {
            PhoneNumber n1 = l1.get(i);
            PhoneNumber n2 = l2.get(i);
            // Subtype labels are compared only when both entries are custom; otherwise a label
            // difference is ignored.
            if (n1.getMainType() != n2.getMainType() ||
                n1.getSubType() != n2.getSubType() ||
                !custEquals(n1.getNumber(), n2.getNumber()) ||
                (n1.isCustom() && n2.isCustom() && !custEquals(n1.getSubtypeLabel(), n2.getSubtypeLabel()))) {
                return false;
            }
        }

        return true;
    }

    private static boolean conatctEmailsEquals(@NonNull ArrayList<ContactEmailAddressData> l1, @NonNull ArrayList<ContactEmailAddressData> l2) {
        // Walks only l1's length and indexes l2 at the same positions, so l2 must be at least as
        // long as l1.
        for (int i = 0; i < l1.size(); i++) {
            ContactEmailAddressData e1 = l1.get(i);
            ContactEmailAddressData e2 = l2.get(i);
            // Type, label and address all must match at each position; labels use the same
            // null-equals-empty rule.
            if (e1.getType() != e2.getType() ||
                !custEquals(e1.getLabel(), e2.getLabel()) ||
                !custEquals(e1.getEmail(), e2.getEmail()))
            {
                return false;
            }
        }

        return true;
    }

    private static boolean custEquals(@Nullable String s1, @Nullable String s2) {
        // TextUtils.equals covers two nulls and equal text; the first test adds the null versus ""
        // case, so custEquals(null, "") is true.
        return (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) || TextUtils.equals(s1, s2);
    }

    @Override
    public String toString() {
        // Produces multi-line text starting with a newline; e-mails, nickname, domain and type are
        // not printed, and extension and domain appear only joined.
        StringBuilder sb = new StringBuilder();
        sb.append("\nContact:");
        sb.append("\n DisplayName: ");
        sb.append(mDisplayName);
        sb.append("\n FirstName: ");
        sb.append(mFirstName);
        sb.append("\n LastName: ");
        sb.append(mLastName);
        sb.append("\n PhotoUri: ");
        sb.append(mPhotoUri);
        sb.append("\n Company: ");
        sb.append(mCompany);
        sb.append("\n ExtensionWithDomain: ");
        sb.append(getExtensionWithDomain());
        sb.append("\n SipAddress: ");
        sb.append(mSipAddress);
        sb.append("\n Phones: ");
        for (PhoneNumber phone : mPhones) {
            sb.append("\n  Type: ");
            // The subtype is printed under the label "Type"; the main type is not shown.
            sb.append(phone.getSubType());
            sb.append(", Number: ");
            sb.append(phone.getNumber());
        }
        sb.append("\n Softphones: ");
        for (PhoneNumber phone : mSoftphones) {
            sb.append("\n  Type: ");
            sb.append(phone.getSubType());
            sb.append(", Number: ");
            sb.append(phone.getNumber());
        }
        sb.append("\n Friend group: ");
        // Appends "null" when no friend group is set, as with the other nullable fields above.
        sb.append(mFriendGroup);
        return sb.toString();
    }
}
