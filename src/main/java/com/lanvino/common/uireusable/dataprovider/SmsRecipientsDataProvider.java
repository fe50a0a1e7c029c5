/*
 * Builds the list of SMS recipient rows for a filterable picker by merging phone numbers from the
 * platform contacts provider with softphone addresses kept in ContactsDB. Both provide methods
 * fetch softphone lists by contact id, query phone rows and copy each into a MatrixCursor with the
 * Sms projection, writing a contact's softphone rows just before its first phone row. A map from
 * contact id to an "already written" flag is passed through addSoftphones and
 * processContactsWithSoftphoneOnly, so each contact's softphones are written once during the phone
 * pass. Contacts still unflagged at the end are appended with their first softphone. The filtered
 * path also puts a free-text "send to" row first when the typed text looks like a number, and
 * constructDataObject turns any row back into a ContactDataItem.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsRecipientsDataProvider extends AbstractFilterableCursorDataProvider<ContactDataItem> {
    private static final String TAG = "SmsRecipientsDataProvider";

    /**
     * Written into the phone type column so rows built from ContactsDB softphones can be told
     * apart from provider phone rows. MatrixCursor.getString returns it as "-1".
     */
    public static final int SOFTPHONE_TYPE = -1;
    /**
     * Phone type marker for the synthetic "send to" row made from the typed text, which has an
     * empty id and no photo.
     */
    public static final int NON_CONTACT_TYPE = -2;

    @NonNull
    private ContactsDB mContactsDB;
    private final String mSendToLabel;

    public SmsRecipientsDataProvider(Context context, ContactsDB contactsDB) {
        super(context);
        this.mContactsDB = contactsDB;
        // The label is resolved once here and prefixed to the typed text in addSendToRow.
        this.mSendToLabel = context.getString(R.string.tSendTo);
    }

    @NonNull
    @Override
    protected ContactDataItem constructDataObject(@NonNull Cursor cursor, int position) {
        // The cursor is positioned first because the static overload reads the current row.
        cursor.moveToPosition(position);
        return constructDataObject(cursor);
    }

    @SuppressLint("UseSparseArrays")
    @NonNull
    @Override
    protected Cursor provideFullDataSet(@NonNull ContentResolver cr) {
        long totalTime = System.currentTimeMillis();

        long currentTime = System.currentTimeMillis();
        // Starts as an empty cursor so a non-null result is returned even if the provider query
        // returns null, has no rows or throws.
        MatrixCursor matrixCursor = new MatrixCursor(ContactQueries.Sms.Companion.getPROJECTION());
        // The empty query yields softphones for all contacts. Every id starts as false, meaning
        // none of its softphone rows has been written yet.
        Map<String, List<String>> allIdsSoftphones = mContactsDB.getIdSoftphonePairForQuery("");

        Map<String, Boolean> contactsCheckMap = new HashMap<>();
        for (Map.Entry<String, List<String>> idSoftphones : allIdsSoftphones.entrySet()) {
            contactsCheckMap.put(idSoftphones.getKey(), Boolean.FALSE);
        }

        Log.d(TAG, "provideFullDataSet: softphones query time: " + (System.currentTimeMillis() - currentTime));
        currentTime = System.currentTimeMillis();
        try (Cursor cursor1 = cr.query(ContactQueries.Sms.Companion.getURI(), ContactQueries.Sms.Companion.getPROJECTION(),
                null, null, ContactDataProvider.getSortOrderQuery())) {
            Log.d(TAG, "provideFullDataSet: cursor1 query time: " + (System.currentTimeMillis() - currentTime));
            currentTime = System.currentTimeMillis();
            if (cursor1 != null) {
                if (cursor1.moveToFirst()) {
                    // Replaced by a cursor sized to the phone row count. Softphone rows may push
                    // it past this capacity, since it is only an initial size.
                    matrixCursor = new MatrixCursor(ContactQueries.Sms.Companion.getPROJECTION(), cursor1.getCount());
                    do {
                        String id = cursor1.getString(ContactQueries.Sms.Companion.getID_COL());
                        List<String> softphones = allIdsSoftphones.get(id);
                        // This runs before the phone row is added, so the contact's softphones sit
                        // directly above its first phone number. Later phone rows of the same
                        // contact add none because the flag is then true.
                        addSoftphones(matrixCursor, cursor1, contactsCheckMap, id, softphones);
                        matrixCursor.newRow()
                                .add(id)
                                .add(cursor1.getString(ContactQueries.Sms.Companion.getDISPLAY_NAME_COL()))
                                .add(cursor1.getString(ContactQueries.Sms.Companion.getPHOTO_URI_COL()))
                                .add(cursor1.getString(ContactQueries.Sms.Companion.getPHONE_TYPE_COL()))
                                .add(cursor1.getString(ContactQueries.Sms.Companion.getPHONE_NUMBER_COL()));
                    } while (cursor1.moveToNext());
                }
            }
            Log.d(TAG, "provideFullDataSet: cursor1 process time: " + (System.currentTimeMillis() - currentTime));
            currentTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, "Contacts exception", e);
        }

        // The selection matches contacts that have a display name but no phone number. It is built
        // only from column constants, so no arguments are needed.
        try (Cursor cursor2 = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID},
                String.format("%s <> '' AND %s = 0",
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.HAS_PHONE_NUMBER),
                null,
                ContactDataProvider.getSortOrderQuery())
        ) {
            Log.d(TAG, "provideFullDataSet: cursor2 query time: " + (System.currentTimeMillis() - currentTime));
            currentTime = System.currentTimeMillis();
            if (cursor2 != null && cursor2.moveToFirst()) {
                do {
                    String id = cursor2.getString(0);
                    // These ids are reset to unwritten. processContactsWithSoftphoneOnly still
                    // skips any id with no entry in allIdsSoftphones.
                    contactsCheckMap.put(id, false);
                } while (cursor2.moveToNext());
            }
            Log.d(TAG, "provideFullDataSet: cursor2 process time: " + (System.currentTimeMillis() - currentTime));
        } catch (Exception e) {
            Log.e(TAG, "Contacts exception", e);
        }

        // Runs after both queries so that contacts not reached by the phone pass are appended
        // after every phone row.
        processContactsWithSoftphoneOnly(contactsCheckMap, allIdsSoftphones, matrixCursor);

        Log.d(TAG, "provideFullDataSet: total time: " + (System.currentTimeMillis() - totalTime));
        return matrixCursor;
    }

    @SuppressLint("UseSparseArrays")
    @NonNull
    @Override
    protected Cursor provideFilteredDataSet(@NonNull ContentResolver cr, @NonNull String text) {
        long totalTime = System.currentTimeMillis();

        long currentTime = System.currentTimeMillis();
        // Only softphones matching the typed text are returned here, so a contact whose name
        // matches but whose softphones do not is absent from this map.
        Map<String, List<String>> allIdsSoftphones = mContactsDB.getIdSoftphonePairForQuery(text);

        Map<String, Boolean> contactsCheckMap = new HashMap<>();
        for (Map.Entry<String, List<String>> idSoftphones : allIdsSoftphones.entrySet()) {
            contactsCheckMap.put(idSoftphones.getKey(), Boolean.FALSE);
        }

        Log.d(TAG, "provideFilteredDataSet: softphones query time: " + (System.currentTimeMillis() - currentTime));
        currentTime = System.currentTimeMillis();
        // This stays null unless the phone query returns at least one row. The fallback after the
        // second query covers the other cases.
        MatrixCursor matrixCursor = null;
        try (Cursor cursor1 = cr.query(ContactQueries.Sms.Companion.getURI(), ContactQueries.Sms.Companion.getPROJECTION(),
                ContactQueries.Sms.Companion.getSELECTION(),
                new String[]{text + "%", text + "%"}, ContactDataProvider.getSortOrderQuery())) {
            Log.d(TAG, "provideFilteredDataSet: cursor1 query time: " + (System.currentTimeMillis() - currentTime));
            currentTime = System.currentTimeMillis();

            if (cursor1 != null) {
                if (cursor1.moveToFirst()) {
                    matrixCursor = new MatrixCursor(ContactQueries.Sms.Companion.getPROJECTION(), cursor1.getCount());
                    // The "send to" row is added before any contact row, so it appears first in
                    // the list.
                    addSendToRow(matrixCursor, text);

                    // This looks up all softphones of every matched contact, including those whose
                    // softphones did not match the text.
                    Map<String, List<String>> matchedContactsSoftphones = mContactsDB.getIdSoftphonePairForIds(extractIds(cursor1));
                    for (Map.Entry<String, List<String>> idSoftphones : matchedContactsSoftphones.entrySet()) {
                        contactsCheckMap.put(idSoftphones.getKey(), Boolean.FALSE);
                    }
                    do {
                        String id = cursor1.getString(ContactQueries.Sms.Companion.getID_COL());
                        List<String> softphones = allIdsSoftphones.get(id);
                        List<String> matchedContactSoftphones = matchedContactsSoftphones.get(id);
                        addSoftphones(matrixCursor, cursor1, contactsCheckMap, id, softphones);
                        // The first call flags the id once it writes anything, so this second call
                        // writes only when the contact had no text-matched softphones. For
                        // example, if "Ann" matches a contact but none of its softphones, the
                        // first list is null and all of its softphones are written here.
                        addSoftphones(matrixCursor, cursor1, contactsCheckMap, id, matchedContactSoftphones);
                        matrixCursor.newRow()
                                .add(id)
                                .add(cursor1.getString(ContactQueries.Sms.Companion.getDISPLAY_NAME_COL()))
                                .add(cursor1.getString(ContactQueries.Sms.Companion.getPHOTO_URI_COL()))
                                .add(cursor1.getString(ContactQueries.Sms.Companion.getPHONE_TYPE_COL()))
                                .add(cursor1.getString(ContactQueries.Sms.Companion.getPHONE_NUMBER_COL()));
                    } while (cursor1.moveToNext());
                }
            }
            Log.d(TAG, "provideFilteredDataSet: cursor1 process time: " + (System.currentTimeMillis() - currentTime));
            currentTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, "Contacts exception", e);
        }

        // The typed text is bound as a selection argument rather than formatted into the selection
        // string.
        try (Cursor cursor2 = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID},
                String.format("%s LIKE ? AND %s = 0",
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.HAS_PHONE_NUMBER),
                new String[]{text + "%"},
                ContactDataProvider.getSortOrderQuery())) {
            Log.d(TAG, "provideFilteredDataSet: cursor2 query time: " + (System.currentTimeMillis() - currentTime));
            currentTime = System.currentTimeMillis();

            if (cursor2 != null && cursor2.moveToFirst()) {
                do {
                    String id = cursor2.getString(0);
                    // Each name-matched contact without a phone number is looked up on its own,
                    // one ContactsDB call per row.
                    Map<String, List<String>> singleContact = mContactsDB.getIdSoftphonePairForIds(new HashSet<>(Collections.singletonList(id)));
                    if (!singleContact.isEmpty()) {
                        // Merging into allIdsSoftphones is what lets
                        // processContactsWithSoftphoneOnly find these contacts, since it skips ids
                        // without an entry.
                        allIdsSoftphones.putAll(singleContact);
                        contactsCheckMap.put(id, false);
                    }
                } while (cursor2.moveToNext());
            }
            Log.d(TAG, "provideFilteredDataSet: cursor2 process time: " + (System.currentTimeMillis() - currentTime));
        } catch (Exception e) {
            Log.e(TAG, "Contacts exception", e);
        }

        // This is reached when the phone query gave null, no rows, or threw before the cursor was
        // assigned. The typed number is still offered as a recipient.
        if (matrixCursor == null) {
            matrixCursor = new MatrixCursor(ContactQueries.Sms.Companion.getPROJECTION());
            addSendToRow(matrixCursor, text);
        }

        processContactsWithSoftphoneOnly(contactsCheckMap, allIdsSoftphones, matrixCursor);
        Log.d(TAG, "provideFilteredDataSet: total time: " + (System.currentTimeMillis() - totalTime));
        return matrixCursor;
    }

    private void processContactsWithSoftphoneOnly(Map<String, Boolean> contactsCheckMap, Map<String, List<String>> allIdsSoftphones, MatrixCursor matrixCursor) {
        long totalTime = System.currentTimeMillis();
        for (Map.Entry<String, Boolean> contactChecked : contactsCheckMap.entrySet()) {
            // True entries already had their softphones written next to a phone row.
            if (!contactChecked.getValue()) {
                String id = contactChecked.getKey();
                if (allIdsSoftphones.get(id) == null) {
                    continue;
                }
                // Name and photo come from columns 0 and 1 of this row. It uses the inherited
                // mContentResolver, not the resolver passed to the provide methods.
                try (Cursor contactCusrsor = ContactDataProvider.getContactRow(id, mContentResolver)) {
                    if (contactCusrsor != null && contactCusrsor.moveToFirst()) {
                        String name = contactCusrsor.getString(0);
                        String photoUri = contactCusrsor.getString(1);
                        // Only the first softphone is added for these contacts. An empty list
                        // throws here, and the exception is caught below, so that contact is
                        // skipped.
                        String softphone = allIdsSoftphones.get(id).get(0);
                        matrixCursor.newRow()
                                .add(id)
                                .add(name)
                                .add(photoUri)
                                .add(SOFTPHONE_TYPE)
                                .add(softphone);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Contacts exception", e);
                }
            }
        }
        Log.d(TAG, "processContactsWithSoftphoneOnly: total time: " + (System.currentTimeMillis() - totalTime));
    }

    /**
     * The display name goes into the first name, and the number and type go into the query data
     * fields. The same mapping serves phone, softphone and "send to" rows because all share the
     * Sms projection.
     */
    public static ContactDataItem constructDataObject(@NonNull Cursor cursor) {
        return ContactDataItem.createBuilder()
                .setId(cursor.getString(ContactQueries.Sms.Companion.getID_COL()))
                .setFirstName(cursor.getString(ContactQueries.Sms.Companion.getDISPLAY_NAME_COL()))
                .setQueryData(cursor.getString(ContactQueries.Sms.Companion.getPHONE_NUMBER_COL()))
                .setQueryDataType(cursor.getString(ContactQueries.Sms.Companion.getPHONE_TYPE_COL()))
                .setImageUri(cursor.getString(ContactQueries.Sms.Companion.getPHOTO_URI_COL()))
                .build();
    }

    private void addSoftphones(@NonNull MatrixCursor matrixCursor, @NonNull Cursor cursor, @NonNull Map<String, Boolean> uniqueContacts, String id, @Nullable List<String> softphones) {
        if (softphones == null) {
            return;
        }
        // The check-then-flag step keeps a contact's softphones from being written twice when it
        // has several phone rows or when two lists are passed for it.
        if (uniqueContacts.containsKey(id) && !uniqueContacts.get(id)) {
            uniqueContacts.put(id, true);
            int size = softphones.size();
            for (int i = 0; i < size; i++) {
                // Name and photo are taken from the provider row the cursor is on, so callers must
                // call this while positioned on that contact's row.
                matrixCursor.newRow().add(id)
                        .add(cursor.getString(ContactQueries.Sms.Companion.getDISPLAY_NAME_COL()))
                        .add(cursor.getString(ContactQueries.Sms.Companion.getPHOTO_URI_COL()))
                        .add(SOFTPHONE_TYPE)
                        .add(softphones.get(i));
            }
        }
    }

    @NonNull
    private Set<String> extractIds(@NonNull Cursor cursor) {
        Set<String> ids = new HashSet<>(cursor.getCount());
        int oldPosition = cursor.getPosition();
        // The do-while reads the first row without checking moveToFirst, so the cursor must hold
        // at least one row, as the caller guarantees.
        cursor.moveToFirst();
        do {
            ids.add(cursor.getString(ContactQueries.Sms.Companion.getID_COL()));
        } while (cursor.moveToNext());
        // The old position is restored because the caller's do-while loop continues from the row
        // it was on.
        cursor.moveToPosition(oldPosition);
        return ids;
    }

    private void addSendToRow(@NonNull MatrixCursor matrixCursor, @NonNull String text) {
        if (freeTextOkAsRecipient(text)) {
            // With text "555" the row has an empty id and photo, a name of the label plus " 555",
            // the NON_CONTACT_TYPE type, and "555" as the number.
            matrixCursor.newRow()
                    .add("")
                    .add(mSendToLabel + " " + text)
                    .add("")
                    .add(NON_CONTACT_TYPE)
                    .add(text);
        }
    }

    /**
     * The method allows to determine if the text available in the filter input could be used as a valid sms recipient
     *
     * @param text value from filter input
     * @return true if text could be accepted as allowable value as an sms recipient
     */
    public static boolean freeTextOkAsRecipient(String text) {
        // More than two characters, all digits: "123" passes, while "12", "+123" and "12a4" fail.
        return text != null && text.length() > 2 && TextUtils.isDigitsOnly(text);
    }
}
