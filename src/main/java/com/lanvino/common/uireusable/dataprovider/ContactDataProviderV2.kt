/*
 * Supplies contact rows to a searchable contacts list and handles the list's delete and
 * instant-message actions. provideFullDataSet reads every device contact, and
 * provideFilteredDataSet merges prefix matches from the contacts provider with softphone numbers
 * from contactsDB. Both write rows through fillRow into a MatrixCursor laid out as
 * FilterResult.PROJECTION, and constructDataObject turns a row back into an IPersonListItem. The
 * full pass also builds a letter index (alphabetStrings and alphabetPositions) that is cleared
 * whenever contacts change. Contact-change events and buddy list updates trigger refilter, while a
 * SipBuddy presence change only notifies the extra listener of the matching row's position.
 */
package com.lanvino.common.uireusable.dataprovider

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.support.annotation.Size
import android.support.annotation.StringRes
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.provider.ContactQueries
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.Log
import com.lanvino.common.util.t9.ContactDataItem

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * contactChangedObservable and buddies are used only in init to subscribe, so they are not kept as
 * fields.
 */
class ContactDataProviderV2(
    val mContext: Context,
    private val settings: Settings,
    contactChangedObservable: Observable<Uri>,
    private val contactsApi: ContactsApi,
    private val contactsDB: ContactsDB,
    buddies: Buddies,
    private val sipBuddyAccounts: SipBuddyAccounts,
    private val licenseController: LicenseController

) : AbstractFilterableCursorDataProvider<IPersonListItem>(mContext),
    IContactActionDataProvider<IPersonListItem> {
    private val TAG = "ContactDataProviderV2"

    /**
     * Set by attachWeakListenerV2 and nulled by detachWeakListenerV2; it is the only receiver of
     * per-row presence updates.
     */
    private var mExtraFilterableListener: IExtraFilterableDataProviderListener? = null

    /**
     * Always returns tContactsEmpty, so the nullable return type never yields null here.
     */
    @StringRes
    override fun getErrorDataString(): Int? {
        return R.string.tContactsEmpty
    }

    /**
     * Holds only the most recent removal subscription; each call to removeActiveItem overwrites
     * it.
     */
    private var removeItemDisposable: Disposable? = null

    /**
     * Parallel to alphabetPositions: entry i of both lists describes the same initial letter, kept
     * in the order the letters first appear in the sorted full list.
     */
    private var alphabetStrings = ArrayList<String>()

    /**
     * The 20 is only an initial capacity; the list grows with each new letter.
     */
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)

    private val mBuddyObserver: Buddies.IObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            refilter()
        }

        // Scans the displayed cursor from the start and stops at the first row whose ID equals the
        // buddy's contactId. A contact with several rows reports only its first row, and the scan
        // leaves the shared cursor at that position.
        override fun onBuddyPresenceChanged(buddy: Buddy) {
            if (buddy !is SipBuddy) {
                return
            }
            mDisplayedData?.let {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getString(ContactQueries.Filter.ID)
                        if (id == buddy.contactId) {
                            mExtraFilterableListener?.updatedItem(it.position)
                            break
                        }
                    } while (it.moveToNext())
                }
            }

        }
    }
    private var contactChangedDisposable: Disposable? = null


    /**
     * throttleFirst lets the first event in each one-second window through and drops the rest. For
     * example, events at 0.0 s, 0.4 s and 1.2 s pass at 0.0 s and 1.2 s. An error is logged and
     * ends the subscription, so later contact changes no longer refilter.
     */
    init {
        contactChangedDisposable = contactChangedObservable
            .subscribeOn(Schedulers.io())
            .throttleFirst(1L, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(
                onError = { Log.i(TAG, "ContactChangedDisposable error = ${it.message}") },
                onNext = {
                    refilter()
                    alphabetPositions?.clear()
                    alphabetStrings.clear()
                }
            )
        buddies.observable.attachWeakObserver(mBuddyObserver)
    }

    /**
     * The initial load is a filter with an empty query.
     */
    override fun initializeLoadingData() {
        filterData("")
    }

    @SuppressLint("Recycle")
    override fun provideFullDataSet(contentResolver: ContentResolver): Cursor {
        // Reset so that the positions stored by calculateAlphabetIndexer match row indexes in the
        // new cursor.
        counterSelectionsPosition = 0
        val projection: Array<String> = ContactQueries.AllContacts.PROJECTION
        val selection = if (settings.getBool(ESetting.ShowAllContacts)) {
            ContactQueries.AllContacts.SELECTION_NO_GROUP
        } else {
            ContactQueries.AllContacts.SELECTION
        }
        // Returned unchanged when the query finds no rows or fails before the real cursor is
        // created.
        var data: MatrixCursor = MatrixCursor(ContactQueries.FilterResult.PROJECTION, 1)
        try {
            // If the query returns null, the !! throws, and the catch below turns that into the
            // empty default cursor.
            contentResolver.query(
                ContactQueries.AllContacts.CONTENT_URI, projection, selection, null,
                sortOrderQuery
            )!!.use {
                if (it.moveToFirst()) {
                    data =
                        MatrixCursor(ContactQueries.FilterResult.PROJECTION, it.count)
                    do {
                        val id = it.getString(ContactQueries.AllContacts.ID)
                        // A null or empty thumbnail is stored as an empty string, so the photo
                        // column never holds null.
                        val uriData = if (TextUtils.isEmpty(
                                it.getString(
                                    ContactQueries.AllContacts.PHOTO_THUMBNAIL_DATA
                                )
                            )
                        ) {
                            ""
                        } else {
                            it.getString(
                                ContactQueries.AllContacts.PHOTO_THUMBNAIL_DATA
                            )
                        }
                        val arrayOfSplitFullName =
                            splitFullName(
                                it.getString(
                                    ContactQueries.AllContacts.DISPLAY_NAME
                                )
                            )
                        // Must run before the counter is incremented, so the stored position is
                        // this row's index. For example, sorted names Anna, Adam, Ben give letters
                        // [A, B] with positions [0, 2].
                        calculateAlphabetIndexer(arrayOfSplitFullName)
                        // Rows in the full list carry empty query data and an empty type.
                        fillRow(data, id, arrayOfSplitFullName, "", "", uriData)
                        counterSelectionsPosition++
                    } while (it.moveToNext())
                }
            }
        } catch (exception: Exception) {
            // Returns whatever rows were written before the failure, possibly none.
            Log.w(
                TAG,
                "Contacts exception, it can be if contact permission not granted ${
                    exception.message
                }"
            )
        }
        return data
    }

    private var counterSelectionsPosition = 0
    /**
     * Only the first character of the first name counts, uppercased, and only its first occurrence
     * is recorded. Names with an empty first part add no letter, but the caller still advances the
     * row counter.
     */
    private fun calculateAlphabetIndexer(arrayOfSplitNames: Array<String>) {
        if (arrayOfSplitNames.isEmpty() || arrayOfSplitNames[0].isEmpty()) {
            return
        }

        arrayOfSplitNames[0][0].toUpperCase().toString().let {
            if (!alphabetStrings.contains(it)) {//remove same letters
                alphabetStrings.add(it)
                alphabetPositions?.add(counterSelectionsPosition)
            }
        }
    }

    /**
     * Each of the four selection arguments is the query followed by %, so the query "jo" becomes
     * "jo%".
     */
    override fun provideFilteredDataSet(contentResolver: ContentResolver, query: String): Cursor {
        val selection = if (settings.getBool(ESetting.ShowAllContacts)) {
            ContactQueries.Filter.SELECTION_NO_GROUP
        } else {
            ContactQueries.Filter.SELECTION
        }
        val selectionArgs = arrayOf(
            "$query%",
            "$query%",
            "$query%",
            "$query%"
        )

        // Maps contact id to the softphone numbers matching the query. foundContactsId starts
        // every such id at false and flips it once that contact's softphones have been written.
        val contactIdSearchPhonePairs = contactsDB.getIdSoftphonePairForQuery(query)
        val foundContactsId = HashMap<String, Boolean>()
        for (key in contactIdSearchPhonePairs.entries) {
            foundContactsId[key.key] = false
        }
        var data: MatrixCursor? = null

        try {
            contentResolver.query(
                ContactQueries.Filter.URI,
                ContactQueries.Filter.PROJECTION,
                selection,
                selectionArgs,
                sortOrderQuery
            )?.use {
                if (it.moveToFirst()) {
                    data = MatrixCursor(ContactQueries.FilterResult.PROJECTION, it.count)
                    do {
                        val id = it.getString(ContactQueries.Filter.ID)
                        val arrayOfSplitFullName =
                            splitFullName(it.getString(ContactQueries.Filter.DISPLAY_NAME))
                        var mimetype = it.getString(ContactQueries.Filter.MIMETYPE)
                        val uriData = if (TextUtils.isEmpty(it.getString(ContactQueries.Filter.PHOTO_URI))) {
                            ""
                        } else {
                            it.getString(ContactQueries.Filter.PHOTO_URI)
                        }
                        val contactData = it.getString(ContactQueries.Filter.DATA)
                        // For a contact with matching softphones, all of its softphone rows are
                        // written once, just before its first provider row. For example, id 7 with
                        // two softphones and three provider rows yields two softphone rows
                        // followed by three data rows.
                        contactIdSearchPhonePairs[id]?.let { foundPhones ->
                            if (!foundContactsId[id]!!) {
                                foundPhones.forEach phoneNumbers@{ phone ->
                                    foundContactsId[id] = true
                                    fillRow(
                                        data!!,
                                        id,
                                        arrayOfSplitFullName,
                                        SOFTPHONE_MIMETYPE,
                                        phone,
                                        uriData
                                    )

                                }
                            }
                        }

                        // Provider rows with a null DATA value are skipped, although their
                        // softphone rows above may still be written.
                        if (contactData != null) {
                            fillRow(data!!, id, arrayOfSplitFullName, mimetype, contactData, uriData)
                        }
                    } while (it.moveToNext())
                }
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Contacts exception", exception)
        }
        // Data is still null if the query returned null, found no rows or threw before creating
        // the cursor. The capacity is then sized for the softphone-only contacts added below.
        if (data == null) {
            data = MatrixCursor(ContactQueries.FilterResult.PROJECTION, foundContactsId.entries.size)
        }
        // Contacts matched only through softphones are looked up by id, and each gets a single row
        // with its first matching softphone number. Columns 0 and 1 are the display name and photo
        // from CONTACT_ROW_PROJECTION.
        foundContactsId.forEach contactsId@{ contact ->
            val id = contact.key
            if (!contact.value) {
                try {
                    getContactRow(contentResolver, id)?.use {
                        if (it.moveToFirst()) {
                            val contactName = it.getString(0)
                            val arrayOfSplitFullName = splitFullName(contactName)
                            val softPhone: String? = contactIdSearchPhonePairs[id]?.get(0)
                            val uriData = if (TextUtils.isEmpty(it.getString(1))) {
                                ""
                            } else {
                                it.getString(1)
                            }

                            fillRow(
                                data!!, id, arrayOfSplitFullName, SOFTPHONE_MIMETYPE,
                                softPhone.toString(), uriData
                            )
                        }

                    }
                } catch (exception: Exception) {
                    Log.e(TAG, "Contacts exception", exception)
                }

            }
        }

        return data!!
    }


    /**
     * Column order must match FilterResult.PROJECTION as read by constructDataObject: id, first
     * name, last name, query data, type label, photo. The raw mimetype is converted to a display
     * label here.
     */
    private fun fillRow(
        data: MatrixCursor, id: String, arrayOfSplitFullName: Array<String>, mimetype: String,
        data1: String, uriData: String
    ) {
        data.newRow()
            .add(id)
            .add(arrayOfSplitFullName[0])
            .add(arrayOfSplitFullName[1])
            .add(data1)
            .add(convertMimetypeForUi(mimetype))
            .add(uriData)
    }

    /**
     * Trims control characters and spaces, then splits at the first space. "Mary Ann Smith" gives
     * ["Mary", "Ann Smith"], and "Cher" gives ["Cher", ""]. Index 0 cannot occur after trimming,
     * so the first name is never empty unless the whole name is.
     */
    @Size(2)
    private fun splitFullName(displayName: String): Array<String> {
        val fullName: String = displayName.trim { it <= ' ' }
        var nameFirst = fullName
        var nameLast = ""
        val index = fullName.indexOf(" ")
        if (index > 0) {
            nameFirst = fullName.substring(0, index)
            nameLast = fullName.substring(index + 1)
        }
        return Array(2) {
            when (it) {
                0 -> nameFirst
                1 -> nameLast
                else -> nameFirst
            }
        }
    }

    /**
     * Moves the given cursor to position before reading, so the cursor's position changes as a
     * side effect.
     */
    override fun constructDataObject(data: Cursor, position: Int): IPersonListItem {
        with(data) {
            moveToPosition(position)


            return ContactDataItem.createBuilder()
                .setId(getString(ContactQueries.FilterResult.ID))
                .setFirstName(getString(ContactQueries.FilterResult.FIRST_NAME))
                .setLastName(getString(ContactQueries.FilterResult.LAST_NAME))
                .setQueryData(getString(ContactQueries.FilterResult.QUERY_DATA))
                .setQueryDataType(getString(ContactQueries.FilterResult.QUERY_DATA_TYPE))
                .setImageUri(getString(ContactQueries.FilterResult.PHOTO_URI))
                .build()
        }
    }


    /**
     * Reads the sort setting on every access. A LastName sort uses the contacts provider's
     * alternative sort key column; any other value uses the primary one.
     */
    val sortOrderQuery: String
        get() = if (ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)) ==
            ContactsSortBy.LastName
        ) {
            "sort_key_alt"
        } else {
            "sort_key"
        }

    /**
     * The softphone marker is checked first. A structured name maps to an empty label. In debug
     * mode an unrecognized mimetype throws; otherwise it becomes "Unknown".
     */
    private fun convertMimetypeForUi(rawMimetype: String): String {
        if (rawMimetype == SOFTPHONE_MIMETYPE) {
            return "Softphone"
        } else if (rawMimetype == ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) {
            return ""
        } else if (rawMimetype == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) {
            return "Phone"
        } else if (rawMimetype == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) {
            return "Email"
        } else if (rawMimetype == ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE) {
            return "Sip Address"
        }
        if (ClientConfig.get().isDebugMode) {
            throw RuntimeException("Unknown mimetype: $rawMimetype")
        }
        return "Unknown"
    }

    /**
     * Returns a cursor of at most the display name and photo URI for one contact id, or null if
     * the provider returns null. The caller must close it.
     */
    fun getContactRow(contentResolver: ContentResolver, contactId: String): Cursor? {
        return contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI, CONTACT_ROW_PROJECTION,
            CONTACT_ROW_SELECTION, arrayOf(contactId), null
        )
    }

    /**
     * Every row is reported as deletable, whatever its position.
     */
    override fun canDeleteActiveItem(position: Int): Boolean {
        return true
    }

    /**
     * Does nothing if there is no item at position. Otherwise removal runs on an IO thread, and
     * failures are only logged.
     */
    override fun removeActiveItem(position: Int) {
        val itemListIdentifier: String = getItemAt(position)?.uniqueIdentifier ?: return

        removeItemDisposable = contactsApi.removeContact(itemListIdentifier)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { Log.e(TAG, "ContactsApi error", it) })

    }


    /**
     * The cast throws ClassCastException unless the listener also implements DataProviderListener.
     * The same object serves as both the base listener and the presence listener.
     */
    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
        mExtraFilterableListener = iExtraFilterableDataProviderListener
    }


    /**
     * Clears the presence listener even if a different listener was attached.
     */
    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
        mExtraFilterableListener = null
    }


    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    /**
     * Availability sub-filters are ignored by this provider.
     */
    override fun filterDataProvider(subFilter: BuddyAvailability) {

    }

    /**
     * Blocks the calling thread on the contact lookup. Returns an empty key when the contact is
     * missing, its domain cannot be parsed into a Server, or no registered SIP account exists for
     * that server.
     */
    override fun makeKeyForSendIm(position: Int): String {

        val contactId = getItemAt(position)?.uniqueIdentifier
        val contact = contactsApi.getContact().byId(contactId)
            .withSoftPhones()
            .asMaybe()
            .blockingGet()

        var key = ""
        if(contact != null) {
            val registrarServer = Server.tryCreateFromString(contact.domain)
            if (registrarServer != null) {
                val account = sipBuddyAccounts.findRegisteredAccountForServer(registrarServer).value
                if(account != null) {
                    key=BuddyKeyUtils.getNewBuddyKey(
                        EAccountType.Sip,
                        ImpsUtils.getUserAtDomainForAccount(account),
                        contact.extensionWithDomain
                    )
                }
            }
        }
        return key
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        var isAvailable = false
        // Both the IMPS license feature and the ImPresence setting must be on before the contact
        // is looked up. The lookup then blocks the calling thread.
        isAvailable = licenseController.checkFeature(EFeature.IMPS) && settings.getBool(ESetting.ImPresence)
        if (isAvailable) {
            val contactId = getItemAt(position)?.uniqueIdentifier
            val contact = contactsApi.getContact().byId(contactId)
                .withSoftPhones()
                .asMaybe()
                .blockingGet()
            val extension = contact?.extension
            // A missing contact or a null or blank extension makes IM unavailable.
            isAvailable = !extension.isNullOrBlank()
        }
        return isAvailable
    }

    /**
     * Returns the internal list itself, not a copy, so a later contact change clears what the
     * caller holds.
     */
    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    /**
     * Returns a copy, unlike getAlphabetPositions.
     */
    override fun getAlphabetStrings(): Array<String> {
        return alphabetStrings.toTypedArray()
    }

    companion object {
        private val SOFTPHONE_MIMETYPE = ""
        private val CONTACT_ROW_PROJECTION = arrayOf(
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI
        )
        /**
         * Builds a single-parameter selection on the _id column, filled by getContactRow with the
         * contact id.
         */
        private val CONTACT_ROW_SELECTION = String.format(
            "%s = ?",
            ContactsContract.PhoneLookup._ID
        )
    }
}
