/*
 * Keeps two SQLite tables of per-contact data. Softphones maps a contact id to softphone numbers,
 * and Extensions maps a contact id to an extension number, domain and account id. Instances come
 * from the companion create, which first moves an existing database file out of device-protected
 * storage and then builds the helper; onCreate and onUpgrade then set up and step the schema. Read
 * methods turn cursor rows into lists, maps or ContactExtensionData, and on an exception they log
 * it and return what was gathered so far, or null for single-row lookups. Write methods return
 * insert, update or delete results without catching. migrationReadContacts copies every row into a
 * ContactDbParcel, and migrationWriteContacts writes such a parcel back, skipping rows already
 * present.
 */
package com.lanvino.common.controller.contacts.local.data

import android.annotation.TargetApi
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.text.TextUtils
import android.util.Pair
import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper.ContactDbParcel
import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper.ExtensionParcel
import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper.SoftphoneParcel
import com.lanvino.common.mdm.MdmSQLiteOpenHelper
import com.lanvino.common.util.Log

/**
 * The constructor is private, so callers must go through create, which runs the storage move
 * before the helper is built.
 */
class ContactsDB private constructor(context: Context) :
    MdmSQLiteOpenHelper(context, CONTACTS_DATABASE_NAME, null, CONTACTS_DATABASE_VERSION) {
    /**
     * Synchronized on this instance, like getExtensions. The result holds one ContactExtensionData
     * per row, with row id, contact id, number and domain; the account id column is not carried
     * over.
     */
    @Synchronized
    fun getAllExtensionsData(): ArrayList<ContactExtensionData> {
        val list = ArrayList<ContactExtensionData>()
        try {
            // Passing null for columns and selection returns every column of every row. Column
            // indices are looked up once, before the loop.
            readableDatabase.query(TABLE_NAME_EXTENSIONS, null, null, null, null, null, null).use { cursor ->
                if (cursor != null) {
                    val indexId = cursor.getColumnIndex(DB_EXTENSIONS_KEY_ROWID)
                    val indexContactId = cursor.getColumnIndex(DB_EXTENSIONS_CONTACT_ID)
                    val indexExtension = cursor.getColumnIndex(DB_EXTENSIONS_NUMBER)
                    val indexDomain = cursor.getColumnIndex(DB_EXTENSIONS_DOMAIN)
                    while (cursor.moveToNext()) {
                        list.add(ContactExtensionData(
                            cursor.getInt(indexId),
                            cursor.getString(indexContactId),
                            cursor.getString(indexExtension),
                            cursor.getString(indexDomain)
                        ))
                    }
                }
            }
        } catch (e: Exception) {
            // If a read fails partway, the rows already added stay in the list, so callers get a
            // partial result instead of an exception.
            Log.fail(
                TAG,
                "DB exception",
                e
            )
        }
        return list
    }

    /**
     * Used only by migrationWriteContacts to preload existing rows for its duplicate check. Each
     * pair holds the contact id and a PhoneNumber, and the second element is always a constructed
     * PhoneNumber, never null.
     */
    private fun allSoftphones(): List<Pair<String?, PhoneNumber?>> {
        val list = ArrayList<Pair<String?, PhoneNumber?>>()
        try {
            readableDatabase.query(
                TABLE_NAME_SOFTPHONES,
                arrayOf(
                    DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER
                ),
                null,
                null,
                null,
                null,
                null
            ).use { cursor ->
                if (cursor != null) {
                    val indexContactId = cursor.getColumnIndex(DB_SOFTPHONES_CONTACT_ID)
                    val indexSoftphone = cursor.getColumnIndex(DB_SOFTPHONES_NUMBER)
                    while (cursor.moveToNext()) {
                        // Each stored number is wrapped as a PhoneNumber of main type PHONE_NUMBER
                        // with SOFTPHONE_CODE, the same shape getAllSoftphones produces.
                        val number = PhoneNumber(
                            PhoneNumber.MainType.PHONE_NUMBER,
                            PhoneNumber.SOFTPHONE_CODE,
                            cursor.getString(indexSoftphone)
                        )
                        list.add(Pair(cursor.getString(indexContactId), number))
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(
                TAG,
                "DB exception",
                e
            )
        }
        return list
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created, so it builds the
     * current schema directly. Favourites is not part of it, which is why onUpgrade only ever
     * drops that table.
     */
    override fun onCreate(sqliteDatabase: SQLiteDatabase) {
        Log.d(
            TAG, "Creating database " + sqliteDatabase.path
        )
        sqliteDatabase.execSQL(CONTACTS_SOFTPHONES_CREATE)
        sqliteDatabase.execSQL(CONTACTS_EXTENSIONS_CREATE)
    }

    override fun onUpgrade(sqliteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(
            TAG,
            "Upgrading database " + sqliteDatabase.path + " from version:" + oldVersion + " to version:" + newVersion
        )
        // Walks each intermediate version in order, so a device several versions behind applies
        // every step in turn. For example, going from 1 to 3 visits 2, which has no step, and then
        // 3, which drops Favourites. A new schema change needs a branch here and a higher
        // CONTACTS_DATABASE_VERSION.
        for (version in oldVersion + 1..newVersion) {
            when (version) {
                3 -> sqliteDatabase.execSQL("drop table if exists $TABLE_NAME_FAVOURITES")
            }
        }
    }

    /**
     * No duplicate check is made, so the same contact and number can be stored twice;
     * getAllSoftphones later collapses repeated numbers. Returns the new row id narrowed to Int,
     * or -1 when SQLiteDatabase.insert reports failure.
     */
    fun insertSoftphone(contactId: String, softphone: String): Int {
        val values = ContentValues()
        values.put(DB_SOFTPHONES_CONTACT_ID, contactId)
        values.put(DB_SOFTPHONES_NUMBER, softphone)
        return writableDatabase.insert(TABLE_NAME_SOFTPHONES, null, values).toInt()
    }

    /**
     * Returns every contact id that holds this exact softphone number, sorted by contact id. A
     * contact holding the number in several rows appears once per row. An unmatched number or a
     * read error gives an empty list.
     */
    fun getContactIds(softphone: String): ArrayList<String?> {
        val contactIds = ArrayList<String?>()
        try {
            readableDatabase.query(
                TABLE_NAME_SOFTPHONES,
                arrayOf(DB_SOFTPHONES_CONTACT_ID),
                WHERE_SOFTPHONES_NUMBER,
                arrayOf(softphone),
                null,
                null,
                DB_SOFTPHONES_CONTACT_ID
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    // The first row is read here after moveToFirst, and the loop then reads the
                    // remaining rows, so an empty result adds nothing.
                    val column = cursor.getColumnIndex(DB_SOFTPHONES_CONTACT_ID)
                    contactIds.add(cursor.getString(column))
                    while (cursor.moveToNext()) {
                        contactIds.add(cursor.getString(column))
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(
                TAG,
                "DB exception",
                e
            )
        }
        return contactIds
    }

    /**
     * Sorting by number puts equal numbers next to each other, so comparing each one with the
     * previously kept number is enough to drop repeats. Stored rows 200, 100, 100 come back as
     * 100, 100, 200 and give two PhoneNumbers, 100 then 200. Null numbers are skipped.
     */
    fun getAllSoftphones(contactId: String): ArrayList<PhoneNumber> {
        val allNumbers = ArrayList<PhoneNumber>()
        try {
            readableDatabase.query(
                TABLE_NAME_SOFTPHONES,
                arrayOf(DB_SOFTPHONES_NUMBER),
                WHERE_SOFTPHONES_ID,
                arrayOf(contactId),
                null,
                null,
                DB_SOFTPHONES_NUMBER
            ).use { cursor ->
                if (cursor != null) {
                    val column = cursor.getColumnIndex(DB_SOFTPHONES_NUMBER)
                    var lastNumber = ""
                    while (cursor.moveToNext()) {
                        val number = cursor.getString(column)
                        if (number != null && number != lastNumber) {
                            allNumbers.add(
                                PhoneNumber(
                                    PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, number
                                )
                            )
                            lastNumber = number
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(
                TAG,
                "DB exception",
                e
            )
        }
        return allNumbers
    }

    /**
     * Removes every softphone row of the contact and returns true if at least one row was deleted.
     * A contact with no softphones gives false.
     */
    fun deleteAllSoftphones(contactId: String): Boolean {
        return writableDatabase.delete(TABLE_NAME_SOFTPHONES, WHERE_SOFTPHONES_ID, arrayOf(contactId)) > 0
    }

    /**
     * Builds number@domain strings for every extension stored under the given domain; for example,
     * number 101 in domain d gives 101@d.
     */
    @Deprecated("")
    @Synchronized
    fun getExtensions(domain: String): ArrayList<String?> {
        val extensions = ArrayList<String?>()
        try {
            readableDatabase.query(
                TABLE_NAME_EXTENSIONS,
                arrayOf(DB_EXTENSIONS_NUMBER),
                WHERE_EXTENSIONS_DOMAIN,
                arrayOf(domain),
                null,
                null,
                null
            ).use { cursor ->
                if (cursor != null) {
                    val column = cursor.getColumnIndex(DB_EXTENSIONS_NUMBER)
                    while (cursor.moveToNext()) {
                        extensions.add(
                            String.format(
                                "%s@%s",
                                cursor.getString(column),
                                domain
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(
                TAG,
                "DB exception",
                e
            )
        }
        return extensions
    }

    /**
     * Prefix search on softphone numbers, grouped by contact id: query 12 matches 12 and 1234 but
     * not 312. The query goes into a LIKE pattern, so a % or _ inside it acts as a wildcard, and
     * SQLite LIKE ignores ASCII letter case.
     */
    fun getIdSoftphonePairForQuery(query: String): Map<String, List<String>> {
        val result = HashMap<String, List<String>>()
        try {
            readableDatabase.query(
                TABLE_NAME_SOFTPHONES,
                arrayOf(DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER),
                DB_SOFTPHONES_NUMBER + " LIKE ?",
                arrayOf("$query%"),
                null,
                null,
                null
            ).use { cursor ->
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        val contactId = cursor.getString(0)
                        val softphone = cursor.getString(1)
                        // The cast back to MutableList holds because every value put into result
                        // is an ArrayList created here. The first number for a contact creates its
                        // list and later ones append to it. There is no ORDER BY, so list order
                        // follows the order SQLite returns.
                        var softphones = result[contactId] as MutableList<String>?
                        if (softphones == null) {
                            softphones = ArrayList<String>()
                            softphones.add(softphone)
                            result[contactId] = softphones
                        } else {
                            softphones.add(softphone)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(
                TAG,
                "DB exception",
                e
            )
        }
        return result
    }

    /**
     * Loads the whole Softphones table and filters by contact id in memory rather than in SQL, so
     * the cost grows with the table size, not the set size. Ids with no softphones get no key in
     * the result, and an empty set gives an empty map.
     */
    fun getIdSoftphonePairForIds(contactIds: Set<String>): Map<String, List<String>> {
        val result = HashMap<String, List<String>>()
        try {
            readableDatabase.query(
                TABLE_NAME_SOFTPHONES,
                arrayOf(DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER),
                null,
                null,
                null,
                null,
                null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    // The do-while after moveToFirst reads the first row before advancing, and an
                    // empty table skips the block entirely.
                    do {
                        val contactId = cursor.getString(0)
                        if (contactIds.contains(contactId)) {
                            val softphone = cursor.getString(1)
                            var softphones = result[contactId] as MutableList<String>?
                            if (softphones == null) {
                                softphones = ArrayList<String>()
                                softphones.add(softphone)
                                result[contactId] = softphones
                            } else {
                                softphones.add(softphone)
                            }
                        }
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.fail(
                TAG,
                "DB exception",
                e
            )
        }
        return result
    }

    /**
     * Works as an upsert keyed by contact id. If getExtension finds no non-empty number for the
     * contact, a new row is inserted; otherwise every row for that contact is overwritten with all
     * four values. Returns true for a positive new row id or at least one updated row.
     */
    fun insertExtension(contactId: String, extension: String, domain: String, accountId: String): Boolean {
        val values = ContentValues()
        values.put(DB_EXTENSIONS_CONTACT_ID, contactId)
        values.put(DB_EXTENSIONS_NUMBER, extension)
        values.put(DB_EXTENSIONS_DOMAIN, domain)
        values.put(DB_EXTENSIONS_ACCOUNT, accountId)
        val db = writableDatabase
        return if (TextUtils.isEmpty(getExtension(contactId))) {
            0L < db.insert(TABLE_NAME_EXTENSIONS, null, values)
        } else {
            db.update(TABLE_NAME_EXTENSIONS, values, WHERE_EXTENSIONS_ID, arrayOf(contactId)) > 0
        }
    }

    /**
     * Returns the number from the first matching row, or null when the contact has none or the
     * query fails. insertExtension uses this to choose between insert and update.
     */
    fun getExtension(contactId: String): String? {
        try {
            readableDatabase.query(
                TABLE_NAME_EXTENSIONS,
                arrayOf(DB_EXTENSIONS_NUMBER),
                WHERE_EXTENSIONS_ID,
                arrayOf(contactId),
                null,
                null,
                null
            ).use { resultCursor ->
                if (resultCursor != null && resultCursor.moveToFirst()) {
                    // Returning from inside use still closes the cursor before the value leaves
                    // the method.
                    return resultCursor.getString(resultCursor.getColumnIndex(DB_EXTENSIONS_NUMBER))
                }
            }
        } catch (e: Exception) {
            Log.fail(
                TAG,
                "DB exception",
                e
            )
        }
        return null
    }

    /**
     * Deletes every extension row of the contact and returns true only if at least one existed.
     */
    fun deleteExtension(contactId: String): Boolean {
        return writableDatabase.delete(TABLE_NAME_EXTENSIONS, WHERE_EXTENSIONS_ID, arrayOf(contactId)) > 0
    }

    /**
     * Uses the same row mapping as getAllExtensionsData, limited to the first row for the contact.
     * Returns null if there is no row or the query fails.
     */
    fun getExtensionData(contactId: String): ContactExtensionData? {
        try {
            readableDatabase.query(
                TABLE_NAME_EXTENSIONS,
                null,
                WHERE_EXTENSIONS_ID,
                arrayOf(contactId),
                null,
                null,
                null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val indexId = cursor.getColumnIndex(DB_EXTENSIONS_KEY_ROWID)
                    val indexContactId = cursor.getColumnIndex(DB_EXTENSIONS_CONTACT_ID)
                    val indexExtension = cursor.getColumnIndex(DB_EXTENSIONS_NUMBER)
                    val indexDomain = cursor.getColumnIndex(DB_EXTENSIONS_DOMAIN)
                    return ContactExtensionData(
                        cursor.getInt(indexId),
                        cursor.getString(indexContactId),
                        cursor.getString(indexExtension),
                        cursor.getString(indexDomain)
                    )
                }
            }
        } catch (e: Exception) {
            Log.fail(
                TAG,
                "DB exception",
                e
            )
        }
        return null
    }

    /**
     * Each table is read in its own try block, so a failure on one table still returns the parcels
     * already gathered from the other. Unlike getAllExtensionsData, this also copies the account
     * id.
     */
    fun migrationReadContacts(): ContactDbParcel {
        val db = readableDatabase

        // building output
        val result = ContactDbParcel()

        // <editor-fold description="Read softphones">
        try {
            db.query(
                TABLE_NAME_SOFTPHONES, null, null, null,
                null, null, null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val softphoneParcel = SoftphoneParcel()
                        result.softphoneParcels.add(softphoneParcel)
                        softphoneParcel.contactId = cursor.getString(cursor.getColumnIndex(DB_SOFTPHONES_CONTACT_ID))
                        softphoneParcel.softphone =
                            cursor.getString(cursor.getColumnIndex(DB_SOFTPHONES_NUMBER))
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.fail(TAG, "DB exception", e)
        }
        // </editor-fold>

        // <editor-fold description="Read extensions">
        try {
            db.query(
                TABLE_NAME_EXTENSIONS, null, null, null,
                null, null, null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val extensionParcel = ExtensionParcel()
                        result.extensionParcels.add(extensionParcel)
                        extensionParcel.contactId = cursor.getString(cursor.getColumnIndex(DB_EXTENSIONS_CONTACT_ID))
                        extensionParcel.extensionNumber =
                            cursor.getString(cursor.getColumnIndex(DB_EXTENSIONS_NUMBER))
                        extensionParcel.extensionDomain =
                            cursor.getString(cursor.getColumnIndex(DB_EXTENSIONS_DOMAIN))
                        extensionParcel.accountId =
                            cursor.getString(cursor.getColumnIndex(DB_EXTENSIONS_ACCOUNT))
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.fail(TAG, "DB exception", e)
        }
        // </editor-fold>

        return result
    }

    /**
     * Writes a parcel produced by migrationReadContacts into this database and adds only rows not
     * already present. A null parcel or a null list aborts the call before anything is written.
     */
    fun migrationWriteContacts(dbParcels: ContactDbParcel?) {
        if (null == dbParcels || null == dbParcels.softphoneParcels || null == dbParcels.extensionParcels) {
            Log.w(
                TAG, "migrationWriteContacts - invalid params, abort migration"
            )
            return
        }
        Log.d(
            TAG,
            "migrationWriteContacts - start! softphones:" + dbParcels.softphoneParcels
                .size + " extensions:" + dbParcels.extensionParcels.size
        )
        val db = writableDatabase

        // <editor-fold description="Write softphones">
        // preload from db to avoid duplications
        val softphones = allSoftphones()
        // The existing rows are loaded once, before the loop, and rows inserted here are not added
        // to that list, so two identical softphone parcels in the input are both inserted.
        for (softphoneParcel in dbParcels.softphoneParcels) {
            var softphoneExists = false
            for (softphone in softphones) {
                // A softphone counts as existing only when both contact id and number match;
                // TextUtils.equals treats two nulls as equal.
                if (TextUtils.equals(softphone.first, softphoneParcel.contactId)
                    && TextUtils.equals(
                        softphone.second!!.number, softphoneParcel.softphone
                    )
                ) {
                    softphoneExists = true
                    break
                }
            }
            if (!softphoneExists) {
                val values = ContentValues()
                values.put(DB_SOFTPHONES_CONTACT_ID, softphoneParcel.contactId)
                values.put(DB_SOFTPHONES_NUMBER, softphoneParcel.softphone)
                db.insert(TABLE_NAME_SOFTPHONES, null, values)
            } else {
                Log.d(
                    TAG,
                    "migrationWriteContacts - softphone " + softphoneParcel.softphone + " already exists"
                )
            }
        }
        // </editor-fold>

        // <editor-fold description="Write extensions">
        // preload from db to avoid duplications
        val extensions = getAllExtensionsData()
        // The existing extensions come from getAllExtensionsData, which does not carry the account
        // id, so matching uses contact id, number and domain only. An extension that differs only
        // in account counts as existing and is neither inserted nor updated.
        for (extensionParcel in dbParcels.extensionParcels) {
            var extensionExists = false
            for (extension in extensions) {
                if (TextUtils.equals(extension.contactId, extensionParcel.contactId)
                    && TextUtils.equals(
                        extension.number, extensionParcel.extensionNumber
                    )
                    && TextUtils.equals(
                        extension.domain,
                        extensionParcel.extensionDomain
                    )
                ) {
                    extensionExists = true
                    break
                }
            }
            if (!extensionExists) {
                val values = ContentValues()
                values.put(DB_EXTENSIONS_CONTACT_ID, extensionParcel.contactId)
                values.put(DB_EXTENSIONS_NUMBER, extensionParcel.extensionNumber)
                values.put(DB_EXTENSIONS_DOMAIN, extensionParcel.extensionDomain)
                values.put(DB_EXTENSIONS_ACCOUNT, extensionParcel.accountId)
                db.insert(TABLE_NAME_EXTENSIONS, null, values)
            } else {
                Log.d(
                    TAG,
                    "migrationWriteContacts - extension " + extensionParcel.extensionNumber + '@'
                                + extensionParcel.extensionDomain + " already exists"
                )
            }
        }
        // </editor-fold>
    }

    /**
     * Holds the table and column names, the schema SQL and the selection strings shared by the
     * queries above.
     */
    companion object {
        private const val TAG = "ContactsDB"

        /**
         * Database version 3 removed table Favourites.
         */
        private const val CONTACTS_DATABASE_NAME = "Contacts.db"
        /**
         * Raising this value makes the helper call onUpgrade on existing files with the old and
         * new numbers.
         */
        private const val CONTACTS_DATABASE_VERSION = 3
        private const val TABLE_NAME_SOFTPHONES = "Softphones"
        private const val TABLE_NAME_EXTENSIONS = "Extensions"
        /**
         * Kept only so onUpgrade can drop the table when stepping to version 3.
         */
        @Deprecated("table was removed")
        private const val TABLE_NAME_FAVOURITES = "Favourites"

        private const val DB_SOFTPHONES_KEY_ROWID = "_id"
        private const val DB_SOFTPHONES_CONTACT_ID = "contact_id"
        private const val DB_SOFTPHONES_NUMBER = "softphone_number"
        private const val DB_EXTENSIONS_KEY_ROWID = "_id"
        private const val DB_EXTENSIONS_CONTACT_ID = "contact_id"
        private const val DB_EXTENSIONS_NUMBER = "extension_number"
        private const val DB_EXTENSIONS_DOMAIN = "extension_domain"
        private const val DB_EXTENSIONS_ACCOUNT = "account_id"
        /**
         * contact_id is declared integer, but all reads use getString and all writes put Strings.
         * SQLite converts numeric text to an integer under the column affinity, and getString
         * turns it back into decimal text; non-numeric ids stay text.
         */
        private val CONTACTS_SOFTPHONES_CREATE = ("create table " + TABLE_NAME_SOFTPHONES + " ("
                + DB_SOFTPHONES_KEY_ROWID + " integer primary key autoincrement,"
                + DB_SOFTPHONES_CONTACT_ID + " integer not null,"
                + DB_SOFTPHONES_NUMBER + " text);")
        private val CONTACTS_EXTENSIONS_CREATE = ("create table " + TABLE_NAME_EXTENSIONS + " ("
                + DB_EXTENSIONS_KEY_ROWID + " integer primary key autoincrement,"
                + DB_EXTENSIONS_CONTACT_ID + " integer not null,"
                + DB_EXTENSIONS_NUMBER + " text,"
                + DB_EXTENSIONS_DOMAIN + " text,"
                + DB_EXTENSIONS_ACCOUNT + " text);")

        /**
         * All selections use ? placeholders, and callers pass the values as selection args.
         */
        private val WHERE_SOFTPHONES_ID =
            "$DB_SOFTPHONES_CONTACT_ID = ?"
        private val WHERE_EXTENSIONS_ID =
            "$DB_EXTENSIONS_CONTACT_ID = ?"
        private val WHERE_SOFTPHONES_NUMBER =
            "$DB_SOFTPHONES_NUMBER = ?"
        private val WHERE_EXTENSIONS_DOMAIN =
            "$DB_EXTENSIONS_DOMAIN = ?"

        /**
         * The storage move runs before the constructor, so the helper opens the moved file rather
         * than starting a new empty database in the default location.
         */
        fun create(application: Application): ContactsDB {
            upgrade(application)
            return ContactsDB(application)
        }

        /**
         * On API 24 and later, if the database file exists in device-protected storage,
         * Context.moveDatabaseFrom moves it into the given context's database storage. A failed
         * move is only logged, and create still opens the database, which builds a fresh schema if
         * no file is there.
         */
        @TargetApi(Build.VERSION_CODES.N)
        private fun upgrade(context: Context) {
            // TargetApi only silences lint. This runtime check is what keeps older devices from
            // calling the API 24 methods.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val deviceContext = context.createDeviceProtectedStorageContext()
                val file = deviceContext.getDatabasePath(CONTACTS_DATABASE_NAME)
                if (null != file && file.exists()) {
                    if (!context.moveDatabaseFrom(deviceContext, CONTACTS_DATABASE_NAME)) {
                        Log.w(
                            TAG, "Failed to migrate database: " + CONTACTS_DATABASE_NAME
                        )
                    }
                }
            }
        }
    }
}
