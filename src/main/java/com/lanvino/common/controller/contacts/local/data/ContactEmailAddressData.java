/*
 * Holds one email address of a local contact. The nested Type maps each ContactsContract Email
 * type constant to an enum value and back, and the shorter constructors default to no label and
 * then to HOME. The address can be changed through setEmail, while type and label are fixed at
 * construction.
 */
package com.lanvino.common.controller.contacts.local.data;

import android.provider.ContactsContract.CommonDataKinds.Email;

/** One email address of a local contact, with its ContactsContract type and custom label. */
public class ContactEmailAddressData {

    public enum Type {
        CUSTOM(Email.TYPE_CUSTOM),
        HOME(Email.TYPE_HOME),
        WORK(Email.TYPE_WORK),
        OTHER(Email.TYPE_OTHER),
        MOBILE(Email.TYPE_MOBILE);

        private final int mRawType;

        Type(int rawType) {
            mRawType = rawType;
        }

        /** The value stored in Email.TYPE. */
        public int getRawType() {
            return mRawType;
        }

        /** An unknown raw type is read as OTHER. */
        public static Type fromRawType(int rawType) {
            // Linear scan over the five values; for example, Email.TYPE_WORK gives WORK.
            for (Type type : values()) {
                if (type.mRawType == rawType) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    private String mEmail;
    private final Type mType;
    /**
     * Custom label text, null unless given; ContactsContract reads it with the CUSTOM type.
     */
    private final String mLabel;

    public ContactEmailAddressData(String email, Type type, String label) {
        mEmail = email;
        mType = type;
        mLabel = label;
    }

    public ContactEmailAddressData(String email, Type type) {
        this(email, type, null);
    }

    public ContactEmailAddressData(String email) {
        // A bare address becomes a home address with no label.
        this(email, Type.HOME);
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public Type getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }
}
