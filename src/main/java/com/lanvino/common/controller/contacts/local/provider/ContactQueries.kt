/*
 * Holds the constants for each kind of Android contacts provider lookup: a content URI, a column
 * projection, integer indices into that projection, and SQL selection strings with ? placeholders.
 * A caller passes the URI, PROJECTION, SELECTION and arguments to a ContentResolver query, then
 * reads cursor columns by the index constants. Each index constant is only valid while it matches
 * the position of its column in the neighbouring array, so reordering an array means updating its
 * indices.
 */
package com.lanvino.common.controller.contacts.local.provider

import android.net.Uri
import android.provider.ContactsContract

interface ContactQueries {
    interface Sms {
        companion object {
            val URI: Uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            /**
             * The column order here is fixed by the *_COL constants below. For example,
             * PHONE_NUMBER_COL = 4 reads NUMBER, the fifth entry.
             */
            val PROJECTION = arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )
            val ID_COL = 0
            val DISPLAY_NAME_COL = 1
            val PHOTO_URI_COL = 2
            val PHONE_TYPE_COL = 3
            val PHONE_NUMBER_COL = 4
            /**
             * The string has two ? placeholders, the first compared to the display name and the
             * second to the number. It holds no wildcards, so partial matching depends on the
             * caller putting % in the arguments.
             */
            val SELECTION = String.format(
                "%s LIKE ? OR %s LIKE ?",
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )
        }
    }

    interface ContactLookup {
        companion object {
            val CONTACT_ID = 0
            val DISPLAY_NAME = 1
            val PHOTO_URI = 2
            /**
             * Both URIs share PROJECTION. Data rows cover every kind of data item, while the Phone
             * URI returns only phone rows, so one contact can yield several rows from either.
             */
            val ALL_CONTACTS = ContactsContract.Data.CONTENT_URI
            val CONTACTS_WITH_PHONES = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            val PROJECTION = arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI
            )
            /**
             * PHONE_NUMBERS_EQUAL compares numbers with the provider's phone-number matching
             * rather than as plain text. It needs one argument, the number.
             */
            val NUMBER_SELECTION = String.format("PHONE_NUMBERS_EQUAL(%s, ?)", ContactsContract.CommonDataKinds.Phone.NUMBER)
            val ID_SELECTION = String.format("%s = ?", ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
        }
    }

    interface AllContacts {
        companion object {
            val ID = 0
            /**
             * No index 1 is defined because LOOKUP_KEY sits at position 1 of PROJECTION and is
             * never read by index.
             */
            val DISPLAY_NAME = 2
            val PHOTO_THUMBNAIL_DATA = 3
            val CONTENT_URI: Uri = ContactsContract.Contacts.CONTENT_URI
            /**
             * This drops contacts whose display name is an empty string. SELECTION below adds the
             * visible-group filter on top.
             */
            val SELECTION_NO_GROUP = ContactsContract.Contacts.DISPLAY_NAME + " <> ''"
            val SELECTION: String
            val PROJECTION = arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            )

            /**
             * Companion initializers and init blocks run in textual order, so SELECTION_NO_GROUP
             * is already set here. Moving this block above that declaration would concatenate a
             * null.
             */
            init {
                SELECTION = SELECTION_NO_GROUP + " AND " +
                        ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1"
            }
        }
    }

    interface Filter {
        companion object {
            val ID = 0
            val DISPLAY_NAME = 1
            val PHOTO_URI = 2
            val MIMETYPE = 3
            val DATA = 4
            val URI: Uri = ContactsContract.Data.CONTENT_URI

            /**
             * The index constants cover only the first five columns. PHOTO_ID, DATA2 and DATA3 at
             * positions 5 to 7 are fetched but have no named index.
             */
            val PROJECTION = arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.PHOTO_ID,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3
            )

            /**
             * The query needs four arguments in order. The first three match a structured-name row
             * by given name (data2), family name (data3) or display name (data1). The fourth
             * matches data1 of phone, email or SIP rows.
             */
            val SELECTION_NO_GROUP = """(mimetype = 'vnd.android.cursor.item/name'
                    AND
                    ((data2 NOT NULL AND data2 LIKE ?)
                    OR
                    (data3 NOT NULL AND data3 LIKE ?)
                    OR
                    (data1 NOT NULL AND data1 LIKE ?)))

                    OR

                    ((mimetype = 'vnd.android.cursor.item/phone_v2'
                    OR
                    mimetype = 'vnd.android.cursor.item/email_v2'
                    OR
                    mimetype = 'vnd.android.cursor.item/sip_address')

                    AND
                    data1 NOT NULL AND data1 LIKE ?)"""

            /**
             * The outer parentheses make the visible-group test apply to both OR branches, not
             * just the first.
             */
            val SELECTION = "${ContactsContract.Contacts.IN_VISIBLE_GROUP} = 1 AND ($SELECTION_NO_GROUP)"
        }
    }

    /**
     * No URI or selection is defined here. QUERY_DATA (3) reads DATA1, and QUERY_DATA_TYPE (4)
     * reads MIMETYPE.
     */
    interface FilterResult {
        companion object {
            val ID = 0
            val FIRST_NAME = 1
            val LAST_NAME = 2
            val QUERY_DATA = 3
            val QUERY_DATA_TYPE = 4
            val PHOTO_URI = 5
            val PROJECTION = arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.DATA1,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI
            )
        }
    }

    interface T9Query {
        companion object {
            val CONTACT_ID = 0
            val DISPLAY_NAME = 1
            val PHONE_NUMBER = 2
            val PHOTO_URI = 3
            val PHONE_NUMBER_TYPE = 4
            val MIMETYPE = 5
            /**
             * RESULT_* indices address RESULT_PROJECTION. Positions 0 to 4 match PROJECTION, 5 is
             * photo_bytes in place of MIMETYPE, and 6 is match_type.
             */
            val RESULT_CONTACT_ID = 0
            val RESULT_DISPLAY_NAME = 1
            val RESULT_PHONE_NUMBER = 2
            val RESULT_PHOTO_URI = 3
            val RESULT_PHONE_NUMBER_TYPE = 4
            val RESULT_PHOTO_BYTES = 5
            val RESULT_MATCH_TYPE = 6
            /**
             * These are the values held in the match_type column at RESULT_MATCH_TYPE.
             */
            val MATCH_TYPE_BY_NAME = 0
            val MATCH_TYPE_BY_NUMBER = 1
            val MATCH_TYPE_BY_SOFTPHONE = 2
            val MATCH_TYPE = "match_type"
            val PHOTO_BYTES = "photo_bytes"
            val URI: Uri = ContactsContract.Data.CONTENT_URI

            val PROJECTION = arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.PHOTO_URI,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.MIMETYPE
            )

            val SELECTION = "mimetype=? OR mimetype=?"
            /**
             * These fill SELECTION's two placeholders, limiting rows to phone numbers and SIP
             * addresses.
             */
            val SELECTION_ARGS = arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
            )
            val RESULT_PROJECTION = arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.PHOTO_URI,
                ContactsContract.Data.DATA2,
                PHOTO_BYTES,
                MATCH_TYPE
            )
            /**
             * Lowercasing the name makes the sort ignore case, so "anna" and "Anna" sort together.
             */
            val SORT_ORDER = "LOWER(display_name) ASC"
        }
    }
}
