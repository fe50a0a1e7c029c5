/*
 * Saves a new contact through ContactEditPresenter against an in-memory contacts provider, then
 * waits until CONTACT_DISPLAY shows the name "Ann Lee" and the single number "5551234".
 * DeviceContacts keeps raw contacts and data rows in SQLite tables. Views over those tables supply
 * the contact-level columns the app reads: contact_id equals the raw contact's id, and
 * display_name is taken from the raw contact's structured-name data row. Query, insert, update and
 * delete pick their table from the URI code set up in onCreate.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.lanvino.common.AppDevice;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A contact saved from the edit screen goes to the device's contacts, and the display screen (where the edit screen goes up to) shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.contacts.save")
public class ContactSaveJobTest {

    @Test
    public void savedContactIsShownOnTheDisplayScreen() {
        // The provider is registered before the app starts, so every contacts call the app makes
        // through the resolver reaches DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        AppDevice.finishWizard();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();

        Bundle add = new Bundle();
        add.putString(ContactEditPresenter.Companion.getKEY_SCREEN_ACTION(), ContactEditPresenter.Companion.getACTION_ADD());
        add.putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS);
        add.putString(ContactEditPresenter.Companion.getKEY_CONTACT_PHONE_NUMBER(), "5551234");
        add.putInt(ContactEditPresenter.Companion.getKEY_PHONE_TYPE(), ContactEditPresenter.EPhoneTypes.MOBILE.getValue());
        main.getCoordinator().flow(add).goTo(EScreenList.CONTACT_EDIT);
        device.runUntil(() -> screens.getScreen(EScreenList.CONTACT_EDIT) != null, "goTo(CONTACT_EDIT)");
        ContactEditPresenter edit = (ContactEditPresenter) screens.getScreen(EScreenList.CONTACT_EDIT).getPresenter();
        edit.updateGivenName("Ann");
        edit.updateFamilyName("Lee");
        edit.handleSaveContact(false);

        // The display screen may appear before its contact is loaded, so the wait needs both the
        // screen and the derived name "Ann Lee".
        device.runUntil(() -> screens.getScreen(EScreenList.CONTACT_DISPLAY) != null
                && "Ann Lee".equals(((ContactDisplayPresenter) screens.getScreen(EScreenList.CONTACT_DISPLAY).getPresenter()).getDisplayName()),
                "the saved contact on CONTACT_DISPLAY");
        ContactDisplayPresenter display = (ContactDisplayPresenter) screens.getScreen(EScreenList.CONTACT_DISPLAY).getPresenter();
        // The number passed in the add bundle is the contact's only phone row.
        assertEquals(1, display.getPhoneNumberHolders().size());
        assertEquals("5551234", display.getPhoneNumberHolders().get(0).getNumber());
    }

    /**
     * The device's contacts provider, which Robolectric lacks: raw contacts and their data rows in SQLite,
     * one contact per raw contact, named by its structured name.
     */
    public static class DeviceContacts extends ContentProvider {
        /**
         * SQL subquery template; %s becomes the SQL expression for a raw contact id. It yields the
         * data1 of that raw contact's structured-name row, or NULL when there is none.
         */
        private static final String NAME = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = %s AND n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "')";
        /**
         * URI codes 1 to 6, as mapped in onCreate; a URI that matches none gives -1.
         */
        private final UriMatcher mUris = new UriMatcher(UriMatcher.NO_MATCH);
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mUris.addURI(ContactsContract.AUTHORITY, "raw_contacts", 1);
            mUris.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", 2);
            mUris.addURI(ContactsContract.AUTHORITY, "data", 3);
            mUris.addURI(ContactsContract.AUTHORITY, "data/phones", 4);
            mUris.addURI(ContactsContract.AUTHORITY, "contacts", 5);
            mUris.addURI(ContactsContract.AUTHORITY, "contacts/#", 6);
            // With a null path the database lives only in memory, so every provider instance
            // starts empty.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
            // Only the data columns the shown views and queries need are created; a write naming
            // any other column fails.
            mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT,"
                    + " data3 TEXT, data15 BLOB)");
            // contact_id is just raw_contact_id, which keeps one contact per raw contact;
            // display_name comes from the NAME subquery.
            mDb.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, " + String.format(NAME, "data.raw_contact_id")
                    + " AS display_name, NULL AS photo_uri, NULL AS custom_ringtone FROM data");
            // Each raw contact appears as a contact with the same _id.
            mDb.execSQL("CREATE VIEW contacts AS SELECT _id, _id AS contact_id, " + String.format(NAME, "raw_contacts._id")
                    + " AS display_name, NULL AS contact_last_updated_timestamp FROM raw_contacts");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            int match = mUris.match(uri);
            // Codes 3 and 4 read data_view. Every other code, including raw_contacts (1, 2) and no
            // match (-1), reads the contacts view.
            String table = match == 3 || match == 4 ? "data_view" : "contacts";
            boolean byId = match == 2 || match == 6;
            // For data/phones the where clause keeps only phone rows; code 4 never takes the byId
            // branch.
            String where = byId ? "_id = ?" : match == 4 ? "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" : null;
            String[] args = selectionArgs;
            if (byId) {
                // The id goes first because "_id = ?" comes before the caller's selection. For
                // example, contacts/7 with selection "display_name = ?" and args ["Ann"] gives
                // "_id = ? AND (display_name = ?)" with args ["7", "Ann"].
                args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
                args[0] = String.valueOf(ContentUris.parseId(uri));
                if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            // The caller's selection is bracketed, so an OR inside it cannot escape the id or
            // mimetype condition.
            return mDb.query(table, projection, where == null ? selection : selection == null ? where : where + " AND (" + selection + ")",
                    args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insertOrThrow throws an SQLException when the row cannot be inserted, so a failed
            // insert never returns a URI.
            long id = mDb.insertOrThrow(table(uri), null, values);
            // Every insert, of a raw contact or a data row, notifies the contacts URI, so
            // observers of the contact list reload.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            // Returns the request URI with the new row id appended, for example raw_contacts/1.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // The selection is rewritten through rows(), so it may use view columns such as
            // contact_id. Unlike insert, this sends no change notification.
            return mDb.update(table(uri), values, rows(uri, selection), selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return mDb.delete(table(uri), rows(uri, selection), selectionArgs);
        }

        /**
         * Only code 1 writes to raw_contacts; every other URI writes to data.
         */
        private String table(Uri uri) {
            return mUris.match(uri) == 1 ? "raw_contacts" : "data";
        }

        /** The rows a selection names, which may use the columns of the views (contact_id). */
        private String rows(Uri uri, String selection) {
            // For example, selection "contact_id = ?" on data becomes "_id IN (SELECT _id FROM
            // data_view WHERE contact_id = ?)". This works because a view row's _id is the same as
            // its table row's _id.
            return "_id IN (SELECT _id FROM " + (mUris.match(uri) == 1 ? "contacts" : "data_view")
                    + (selection == null ? ")" : " WHERE " + selection + ")");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
