/*
 * Looks up one contact, either by contact id or by a number with an optional display name, and
 * returns it as an RxJava Maybe, Single or Observable that runs on the io scheduler. A Builder
 * collects the search keys and data options, and the fetcher copies them once at construction. By
 * id it reads the Android contacts provider, then optionally adds extension and softphone rows
 * from ContactsDB. By number it tries, in order, the voicemail number, local contacts, buddies,
 * LDAP and Genband friends, and returns the first hit. A local match and a buddy match are merged
 * into one contact. The Observable form also watches the contacts provider and re-emits the
 * contact when its last-updated timestamp changes.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.telephony.PhoneNumberUtils
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.contacts.buddy.BuddyConversion
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.genband.FriendUtils

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.functions.Cancellable
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

/**
 * All search keys are read from the Builder here, so changing a Builder after asMaybe, asSingle or
 * asObservable has no effect on a fetcher that already exists.
 */
class ContactFetcher private constructor(builder: Builder, private val contactsDB: ContactsDB) {
    private val mContextRef: WeakReference<Context>
    /**
     * Read from BriaGraph on every access, not cached in the fetcher.
     */
    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    /**
     * Empty when no id was given; fetch treats empty as "search by number instead".
     */
    private val mContactId: String
    /**
     * Stored after cleanupNumber, so every lookup below (softphone DB, Android DB, buddies, LDAP,
     * Genband, voicemail comparison) sees the stripped form.
     */
    private val mSearchNumber: String
    /**
     * Empty means "no name filter"; when set, the SQL lookups add it as an extra LIKE argument.
     */
    private val mSearchDisplayName: String
    /**
     * Options that decide which mimetype rows getLocalContactDataSelection asks for, and whether
     * softphone data from ContactsDB is added.
     */
    private val mWithPhones: Boolean
    private val mWithEmails: Boolean
    private val mWithSoftPhones: Boolean

    init {
        mContextRef = builder.contextRef
        mContactId = if (builder.id != null) builder.id!! else ""
        mSearchNumber = cleanupNumber(if (builder.number != null) builder.number else "")
        mSearchDisplayName = if (builder.displayName != null) builder.displayName!! else ""
        mWithPhones = builder.withPhones
        mWithEmails = builder.withEmails
        mWithSoftPhones = builder.withSoftPhones
    }

    /**
     * Wraps fetch so that a null result completes the Maybe without a value, while an exception
     * thrown by fetch becomes onError.
     */
    private fun fetchMaybe(): Maybe<Contact> {
        return Maybe.fromCallable<Contact> { this.fetch() }
    }

    /**
     * Single cannot carry null, so a missing contact is wrapped as an empty Optional instead of
     * failing the Single.
     */
    private fun fetchSingle(): Single<Optional<Contact>> {
        return Single.fromCallable<Optional<Contact>> { Optional.fromNullable<Contact>(fetch()) }
    }

    private fun fetchObservable(): Observable<Contact> {
        return Observable.create(object : ObservableOnSubscribe<Contact> {
            // Last-seen CONTACT_LAST_UPDATED_TIMESTAMP. It lives in the ObservableOnSubscribe
            // object, so every subscriber to this Observable shares and overwrites it.
            var mContactTimestamp: String = ""

            @Throws(Exception::class)
            override fun subscribe(emitter: ObservableEmitter<Contact>) {
                val context = mContextRef.get()
                try {
                    // The Context is held weakly; once it is collected the stream fails at once
                    // instead of querying.
                    if (context == null) {
                        emitter.tryOnError(NullPointerException("Context is null!"))
                        return
                    }
                    val contact = fetch()
                    if (contact == null) {
                        emitter.tryOnError(NullPointerException("Contact is null, not found or removed"))
                        return
                    }
                    emitter.onNext(contact)
                    // Only contacts backed by the Android provider are watched; buddy, LDAP,
                    // Genband and voicemail results are emitted once and the stream completes.
                    if (contact.type != Contact.Type.LOCAL && contact.type != Contact.Type.LOCAL_AND_BUDDY) {
                        emitter.onComplete()
                        return
                    }

                    val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.intId.toLong())
                    // An empty timestamp means the provider row could not be read (no context, no
                    // row or a query error), so there is nothing to compare later and the stream
                    // completes.
                    mContactTimestamp = getContactTimestamp(contactUri)
                    if (TextUtils.isEmpty(mContactTimestamp)) {
                        emitter.onComplete()
                        return
                    }
                    val contentObserver = object : ContentObserver(null) {
                        // The one-argument callback forwards to the two-argument one, so both
                        // delivery paths share the same timestamp check.
                        override fun onChange(selfChange: Boolean) {
                            onChange(selfChange, ContactsContract.Contacts.CONTENT_URI)
                        }

                        override fun onChange(selfChange: Boolean, uri: Uri?) {
                            debug("contactsTest: something changed")
                            val timestamp = getContactTimestamp(contactUri)
                            // The observer is woken for changes that need not concern this
                            // contact; equal timestamps mean this contact did not change, so
                            // nothing is emitted. Example: stored "1700", new "1700" is ignored;
                            // new "1800" triggers a re-fetch.
                            if (!TextUtils.equals(mContactTimestamp, timestamp)) {
                                var newContact: Contact? = null
                                // An empty new timestamp is treated as the contact having been
                                // removed: newContact stays null and the stream fails with the
                                // "not found or removed" error.
                                if (!TextUtils.isEmpty(timestamp)) {
                                    mContactTimestamp = timestamp
                                    newContact = fetch()
                                }
                                if (newContact != null) {
                                    emitter.onNext(newContact)
                                } else {
                                    emitter.tryOnError(NullPointerException("Contact is null, not found or removed"))
                                }
                            }
                        }
                    }
                    // Registered on the general Contacts URI rather than this contact's own URI,
                    // with descendant notification off; the timestamp comparison is what narrows
                    // events to this contact.
                    context.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contentObserver)
                    // Runs when the subscriber disposes; if the Context is already gone the
                    // observer cannot be unregistered through it and the call returns.
                    emitter.setCancellable(object : Cancellable {
                        @Throws(Exception::class)
                        override fun cancel() {
                            if (mContextRef.get() == null)
                                return
                            mContextRef.get()!!.contentResolver.unregisterContentObserver(contentObserver)
                        }
                    })
                } catch (e: Exception) {
                    // Exceptions from the fetch or from registration are logged and turned into
                    // onError rather than escaping subscribe.
                    Log.e(TAG, "Contacts exception: " + e.message)
                    emitter.tryOnError(e)
                }
            }
        })
    }

    /**
     * An id takes priority over a number. A fetcher built only with byDisplayName has neither, so
     * it always yields null.
     */
    private fun fetch(): Contact? {
        if (!TextUtils.isEmpty(mContactId)) {
            return fetchLocalContact()
        } else if (!TextUtils.isEmpty(mSearchNumber)) {
            return findContactEverywhere()
        }
        return null
    }

    /**
     * Returns null when the context is gone, the id is empty or READ_CONTACTS is missing. Query
     * exceptions are logged and rethrown, so the caller's stream sees them.
     */
    private fun fetchLocalContact(): Contact? {
        val context = mContextRef.get()
        if (context == null) {
            Log.e(TAG, "Context is null!")
            return null
        }
        if (TextUtils.isEmpty(mContactId)) {
            Log.e(TAG, "contactId is empty")
            return null
        }
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG, "READ_CONTACTS permission not granted.")
            return null
        }

        var contact: Contact? = null

        try {
            contact = queryLocalContactData(context, mContactId)
            if (contact == null) {
                debug("No contact data found for contactId = $mContactId")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Contacts exception", e)
            throw e
        }

        // Extension and softphone rows live in the app's ContactsDB, not in the Android provider,
        // so they are added only on request.
        if (mWithSoftPhones) {
            addExternalData(contact)
        }
        return contact
    }

    /**
     * Appends one "mimetype=?" per requested data kind and pushes its argument onto selectionArgs
     * in the same order. Callers must have added their own arguments first, because the "?" marks
     * are bound by position. Name, organization and SIP rows are always requested; phone and email
     * rows only with their options. Example with only withPhones: "mimetype=? OR mimetype=? OR
     * mimetype=? OR mimetype=?".
     */
    private fun getLocalContactDataSelection(selectionArgs: MutableList<String>): String {
        val selection = ArrayList<String>()

        selection.add(WHERE_MIMETYPE)
        selectionArgs.add(StructuredName.CONTENT_ITEM_TYPE)

        selection.add(WHERE_MIMETYPE)
        selectionArgs.add(Organization.CONTENT_ITEM_TYPE)

        selection.add(WHERE_MIMETYPE)
        selectionArgs.add(SipAddress.CONTENT_ITEM_TYPE)

        if (mWithPhones) {
            selection.add(WHERE_MIMETYPE)
            selectionArgs.add(Phone.CONTENT_ITEM_TYPE)
        }

        if (mWithEmails) {
            selection.add(WHERE_MIMETYPE)
            selectionArgs.add(Email.CONTENT_ITEM_TYPE)
        }

        return TextUtils.join(" OR ", selection)
    }

    /**
     * Expects a cursor already moved to a row. Identity, display name, photo and ringtone come
     * from that first row only. Each following row fills one field by its mimetype. The loop stops
     * at the first row whose contact id differs or at the end of the cursor, so only the first
     * contact's consecutive rows are read.
     */
    private fun getLocalContactFromCursor(cursor: Cursor): Contact {
        val contact = Contact(Contact.Type.LOCAL, cursor.getString(CONTACT_ID_IDX))
        contact.rawId = cursor.getInt(RAW_CONTACT_ID_IDX)
        contact.displayName = cursor.getString(DISPLAY_NAME_IDX)
        contact.setPhotoUri(cursor.getString(PHOTO_URI_IDX))
        val ringtone = cursor.getString(CUSTOM_RINGTONE_IDX)
        contact.setRingToneUri(if (TextUtils.isEmpty(ringtone)) "" else ringtone)
        do {
            val mimetype = cursor.getString(MIMETYPE_IDX)
            // The continue goes to the loop condition, so a row without a mimetype is skipped, not
            // treated as the end.
            if(mimetype == null){
                continue
            }
            when (mimetype) {
                StructuredName.CONTENT_ITEM_TYPE -> {
                    var firstName: String? = cursor.getString(DATA2_IDX)
                    var lastName: String? = cursor.getString(DATA3_IDX)
                    if (TextUtils.isEmpty(firstName)) {
                        firstName = ""
                    }
                    contact.firstName = firstName
                    if (TextUtils.isEmpty(lastName)) {
                        lastName = ""
                    }
                    contact.lastName = lastName
                }
                SipAddress.CONTENT_ITEM_TYPE -> {
                    val sipAddress = cursor.getString(DATA1_IDX)
                    contact.sipAddress = if (TextUtils.isEmpty(sipAddress)) null else sipAddress
                }
                Phone.CONTENT_ITEM_TYPE -> {
                    val number = cursor.getString(DATA1_IDX)
                    if (!TextUtils.isEmpty(number)) {
                        val type = cursor.getInt(DATA2_IDX)
                        // A label is only kept for custom phone types; standard types are
                        // described by the type number alone.
                        val typeLabel = if (type == Phone.TYPE_CUSTOM) cursor.getString(DATA3_IDX) else null
                        var found = false
                        // PhoneNumberUtils.compare matches numbers that differ only in formatting,
                        // so "555-1234" and "5551234" produce one entry, the first one seen.
                        for (phone in contact.phones) {
                            if (PhoneNumberUtils.compare(phone.number, number)) {
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type, number, typeLabel))
                        }
                    }
                }
                Email.CONTENT_ITEM_TYPE -> {
                    val emailAddress = cursor.getString(DATA1_IDX) ?: ""
                    val type = cursor.getInt(DATA2_IDX)
                    val label = cursor.getString(DATA3_IDX)
                    contact.emails.add(
                            ContactEmailAddressData(
                                    emailAddress,
                                    ContactEmailAddressData.Type.fromRawType(type),
                                    label))
                }
                Organization.CONTENT_ITEM_TYPE -> {
                    var company: String? = cursor.getString(DATA1_IDX)
                    company = if (TextUtils.isEmpty(company)) "" else company
                    contact.company = company
                }
            }
        } while (cursor.moveToNext() && contact.id == cursor.getString(CONTACT_ID_IDX))

        return contact
    }

    /**
     * A null contact or a collected Context leaves the contact unchanged. Softphones are appended,
     * so calling this twice on one contact adds them twice.
     */
    private fun addExternalData(contact: Contact?) {
        if (contact == null) {
            return
        }
        val context = mContextRef.get()
        if (context == null) {
            Log.e(TAG, "Context is null!")
            return
        }
        val extension = contactsDB.getExtensionData(contact.id)
        if (extension != null) {
            contact.extension = extension.number
            contact.domain = extension.domain
        }

        contact.softphones.addAll(contactsDB.getAllSoftphones(contact.id))
    }

    /**
     * Stages run in a fixed order and the first hit wins: voicemail, then local, then buddy, then
     * LDAP, then Genband. Thread.interrupted between stages lets an interrupted worker stop early
     * and return null; it also clears the interrupt flag.
     */
    private fun findContactEverywhere(): Contact? {
        val context = mContextRef.get()
        if (context == null) {
            Log.e(TAG, "Context is null!")
            return null
        }

        val voiceMailContact = checkIfVoiceMailNumber()
        if (voiceMailContact != null) {
            return voiceMailContact
        }

        if (Thread.interrupted()) {
            return null
        }
        var localContact: Contact? = null
        // Without READ_CONTACTS the local stage is skipped, not failed, and the search goes on
        // with buddies.
        if (PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            localContact = findLocalContact()
        }
        if (Thread.interrupted()) {
            return null
        }

        // With a local match, the buddy is looked up by that contact's id; with none, the empty id
        // makes findBuddy search by number and name instead.
        val buddyContact = findBuddy(localContact?.id ?: "")
        if (Thread.interrupted()) {
            return null
        }
        // A local contact with a linked buddy becomes one LOCAL_AND_BUDDY contact, so callers see
        // one entry carrying presence.
        if (localContact != null && buddyContact != null) {
            return mergeLocalContactWithBuddy(localContact, buddyContact)
        }

        if (localContact != null) {
            return localContact
        }
        if (buddyContact != null) {
            return buddyContact
        }
        if (Thread.interrupted()) {
            return null
        }

        // LDAP and Genband are only asked when neither the local nor the buddy stage found
        // anything.
        val ldapContact = findLdapContact()
        if (ldapContact != null) {
            return ldapContact
        }

        if (Thread.interrupted()) {
            return null
        }

        return findGenbandFriendContact()
    }

    /**
     * Tries the app's softphone table first, then Android phone numbers, then Android SIP
     * addresses, stopping at the first non-null result.
     */
    private fun findLocalContact(): Contact? {
        var contact = searchSoftphoneDatabase()
        if (contact == null) {
            contact = searchAndroidDatabaseByNumber()
        }
        if (contact == null) {
            contact = searchAndroidDatabaseBySipAddress()
        }

        if (mWithSoftPhones) {
            addExternalData(contact)
        }
        return contact
    }

    private fun searchSoftphoneDatabase(): Contact? {
        val context = mContextRef.get()
        if (context == null) {
            Log.e(TAG, "Context is null!")
            return null
        }
        var contact: Contact? = null
        val contactIds: List<String>
        // The setting decides how ContactsDB is asked: by the full search number with null ids
        // dropped, or by the number without its domain, taking the contact ids that are keys of
        // the returned map.
        if (BriaGraph.settings.getBool(ESetting.HaveSoftphoneType)) {
            contactIds = contactsDB.getContactIds(mSearchNumber).filterNotNull()
        } else {
            val numberNoDomain = SipAddressUtils.removeDomain(mSearchNumber)
            contactIds = ArrayList(contactsDB.getIdSoftphonePairForQuery(numberNoDomain).keys)
        }
        // With no ids the query would have an empty id clause, so the method returns before
        // building it.
        if (contactIds.isEmpty())
            return null
        val conditions = ArrayList<String>()
        val selectionArgs = ArrayList<String>()
        // Builds one "contact_id=?" per id. Example: ids [7, 9] give "(contact_id=? OR
        // contact_id=?) AND (mimetype=? OR ...)" with args [7, 9, then the mimetypes].
        for (contactId in contactIds) {
            conditions.add(WHERE_CONTACT_ID)
            selectionArgs.add(contactId)
        }
        var selection = TextUtils.join(" OR ", conditions)
        // No wildcards are added, so the LIKE argument must match the whole display name.
        if (!TextUtils.isEmpty(mSearchDisplayName)) {
            selection = String.format("(%s) AND (%s LIKE ?)", selection, ContactsContract.Contacts.DISPLAY_NAME)
            selectionArgs.add(mSearchDisplayName)
        }
        val dataSelection = getLocalContactDataSelection(selectionArgs)
        selection = String.format("(%s) AND (%s)", selection, dataSelection)

        try {
            // Unlike the other lookups, the contact is built straight from these rows, so only the
            // first contact's consecutive rows are read. Exceptions are logged and give a null
            // result.
            context.contentResolver.query(Data.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs.toTypedArray(),
                    null)!!.use { contactCursor ->
                if (contactCursor.moveToFirst())
                // Got contact name and company
                    contact = getLocalContactFromCursor(contactCursor)
                else {
                    debug("No softphone data found for " + mSearchNumber)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "An exception has occurred while searching for a contact within the local softphone database.", e)
        }

        return contact
    }

    private fun searchAndroidDatabaseByNumber(): Contact? {
        val context = mContextRef.get()
        if (context == null) {
            Log.e(TAG, "Context is null!")
            return null
        }
        var contact: Contact? = null

        // The domain is removed because phone numbers in the provider carry no domain part.
        val cleanNUmber = SipAddressUtils.removeDomain(mSearchNumber)
        var selection = WHERE_PHONE_NUMBER
        val selectionArgs = ArrayList<String>()
        // The number argument must come before the name and the mimetype arguments, matching the
        // order of the "?" marks in the selection.
        selectionArgs.add(cleanNUmber)
        if (!TextUtils.isEmpty(mSearchDisplayName)) {
            selection = String.format("(%s) AND (%s LIKE ?)", selection, ContactsContract.Contacts.DISPLAY_NAME)
            selectionArgs.add(mSearchDisplayName)
        }
        val dataSelection = getLocalContactDataSelection(selectionArgs)
        selection = String.format("(%s) AND (%s)", selection, dataSelection)

        try {
            // Only the contact id of the first matching phone row is used; the full contact is
            // then read again by that id, so all of that contact's data rows are included.
            context.contentResolver.query(Phone.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs.toTypedArray(),
                    null)!!.use { contactCursor ->
                if (contactCursor.moveToFirst()) {
                    // Got contact name and company
                    contact = queryLocalContactData(context, contactCursor.getString(CONTACT_ID_IDX))
                } else {
                    debug("No data found for $cleanNUmber in the Android database by number.")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "An exception has occurred while searching for a contact within the Android database.", e)
        }

        return contact
    }

    private fun searchAndroidDatabaseBySipAddress(): Contact? {
        val context = mContextRef.get()
        if (context == null) {
            Log.e(TAG, "Context is null!")
            return null
        }

        var contact: Contact? = null
        var selection = WHERE_SIP_ADDRESS
        val selectionArgs = ArrayList<String>()
        // The SIP address is compared with the whole cleaned number, domain included, as an exact
        // match.
        selectionArgs.add(mSearchNumber)
        if (!TextUtils.isEmpty(mSearchDisplayName)) {
            selection = String.format("(%s) AND (%s LIKE ?)", selection, ContactsContract.Contacts.DISPLAY_NAME)
            selectionArgs.add(mSearchDisplayName)
        }
        val dataSelection = getLocalContactDataSelection(selectionArgs)
        selection = String.format("(%s) AND (%s)", selection, dataSelection)

        try {
            context.contentResolver.query(Data.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs.toTypedArray(),
                    null)!!.use { contactCursor ->
                if (contactCursor.moveToFirst())
                // Got contact name and company
                    contact = queryLocalContactData(context, contactCursor.getString(CONTACT_ID_IDX))
                else {
                    debug("No data found for " + mSearchNumber + " in the Android database by sip address.")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "An exception has occurred while searching for a contact within the Android database.", e)
        }

        return contact
    }

    /** The contact's name, company and data rows, or null when the contact has none. */
    private fun queryLocalContactData(context: Context, contactId: String): Contact? {
        val selectionArgs = ArrayList<String>()
        selectionArgs.add(contactId)
        val selection = String.format(WHERE_CONTACT_ID + " AND (%s)", getLocalContactDataSelection(selectionArgs))
        context.contentResolver.query(Data.CONTENT_URI,
                PROJECTION,
                selection,
                selectionArgs.toTypedArray(),
                null)!!.use { cursor ->
            return if (cursor.moveToFirst()) getLocalContactFromCursor(cursor) else null
        }
    }

    /**
     * An empty id means no local contact was found, so the buddy is searched by the number and
     * display name instead.
     */
    private fun findBuddy(contactId: String): Contact? {
        return if (!TextUtils.isEmpty(contactId)) fetchBuddyByContactId(contactId) else searchBuddyDatabase()
    }

    /**
     * Looks up the buddy linked to the Android contact id and converts it; returns null when there
     * is none or the Context is gone.
     */
    private fun fetchBuddyByContactId(contactId: String): Contact? {
        val context = mContextRef.get() ?: run {
            Log.e(TAG, "Context is null!")
            return null
        }
        var contact: Contact? = null
        val buddy = sipBuddies.getSipBuddyByContactId(contactId)
        if (buddy.hasValue) {
            contact = BuddyConversion.getContact(buddy.value)
        }
        return contact
    }

    /**
     * Delegates matching by number and display name to BriaGraph's buddy finder and converts any
     * hit into a Contact.
     */
    private fun searchBuddyDatabase(): Contact? {
        val buddy = BriaGraph.buddyFinderByNumberOrName.getBuddyByCallInfo(mSearchNumber, mSearchDisplayName)
        return if (buddy != null) BuddyConversion.getContact(buddy) else null
    }

    /**
     * Returns null when no LDAP module is present, so directory lookup is optional.
     */
    private fun findLdapContact(): Contact? {
        if (BriaGraph.ldapModule == null) {
            return null
        }
        var contact: Contact? = null
        val ldapContact = BriaGraph.ldapModule!!.getContact(mSearchNumber, mSearchDisplayName)
        if (ldapContact != null) {
            contact = LdapContactDataConversion.getDirectoryContact(ldapContact)
        }
        return contact
    }

    /**
     * Needs both a primary account and a Genband module; otherwise it returns null.
     */
    private fun findGenbandFriendContact(): Contact? {
        val account = BriaGraph.accounts.primaryAccount
        var contact: Contact? = null
        if (account != null && BriaGraph.genbandContactModule != null) {
            val primaryAddress: String
            // A number without "@" is expanded to a full user name with a domain; one that has "@"
            // keeps its user part and has an IP domain swapped for the account's domain.
            if (!mSearchNumber.contains("@"))
                primaryAddress = FriendUtils.makeFullUserNameAndDomain(mSearchNumber)
            else
                primaryAddress = FriendUtils.replaceIpWithDomain(mSearchNumber, account)

            val friendContactData = BriaGraph.genbandContactModule!!.getFriendContactByPrimaryAddress(primaryAddress)
            if (friendContactData != null) {
                // A friend with a different display name than the searched one is rejected.
                if (TextUtils.isEmpty(mSearchDisplayName) || TextUtils.equals(friendContactData.displayName, mSearchDisplayName)) {
                    contact = GenbandContactDataConversion.getFriendsContact(friendContactData)
                }
            }
        }
        return contact
    }

    /**
     * Starts from a copy of the local contact, so the local record keeps priority. Photo and names
     * are taken from the buddy only where the local contact has none. Buddy key and presence
     * always come from the buddy.
     */
    private fun mergeLocalContactWithBuddy(localContact: Contact, buddyContact: Contact): Contact {
        val mergedContact = Contact(localContact)
        mergedContact.type = Contact.Type.LOCAL_AND_BUDDY
        mergedContact.buddyKey = buddyContact.buddyKey
        if (!mergedContact.hasPhoto()) {
            mergedContact.photo = buddyContact.photo
            mergedContact.photoUri = buddyContact.photoUri
        }
        if (TextUtils.isEmpty(mergedContact.displayName)) {
            mergedContact.displayName = buddyContact.displayName
            mergedContact.firstName = buddyContact.firstName
            mergedContact.lastName = buddyContact.lastName
        }
        mergedContact.presence = buddyContact.presence
        return mergedContact
    }

    /**
     * Returns "" when the Context is gone, the row is missing or the query throws. The Observable
     * treats "" as "contact unavailable".
     */
    private fun getContactTimestamp(contactUri: Uri): String {
        var contactTimestamp = ""
        val context = mContextRef.get()
        if (context == null) {
            return contactTimestamp
        }
        try {
            context.contentResolver.query(
                    contactUri,
                    arrayOf(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP),
                    null,
                    null,
                    null)!!.use { cursor ->
                if (cursor.moveToFirst()) {
                    contactTimestamp = cursor.getString(0)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "An exception has occurred while getting contact's timestamp", e)
        }

        return contactTimestamp
    }

    /**
     * Matches only when the primary account's voicemail number equals the cleaned search number
     * exactly. The result has an empty id and a fixed name, with a literal fallback when no
     * Context is left to read the string resource.
     */
    private fun checkIfVoiceMailNumber(): Contact? {
        val account = BriaGraph.accounts.primaryAccount
        if (account != null) {
            val vmNumber = account.getStr(EAccountSetting.VMNumber)
            if (!TextUtils.isEmpty(vmNumber) && vmNumber == mSearchNumber) {
                val vmContact = Contact(Contact.Type.VOICE_MAIL, "")
                val ctx = mContextRef.get()
                vmContact.displayName = ctx?.getString(R.string.tVoiceMail) ?: "Voice Mail"
                return vmContact
            }
        }
        return null
    }

    /**
     * Entry steps byId, byNumber and byDisplayName return narrower builders, so only sensible
     * follow-ups are offered. Every step writes into this one Builder's fields.
     */
    class Builder(contextRef: WeakReference<Context>) {
        internal var contextRef: WeakReference<Context>
        var id: String? = null
        var number: String? = null
        var displayName: String? = null
        var withPhones: Boolean = false
        var withEmails: Boolean = false
        var withSoftPhones: Boolean = false

        init {
            this.contextRef = contextRef
        }

        fun byId(id: String?): OptionsBuilder {
            this.id = id
            return OptionsBuilder()
        }

        /**
         * A number search always includes phone rows, because the number may be matched against
         * them.
         */
        fun byNumber(number: String?): ByNumberBuilder {
            withPhones = true
            this.number = number
            return ByNumberBuilder()
        }

        fun byDisplayName(displayName: String): ByDisplayNameBuilder {
            this.displayName = displayName
            return ByDisplayNameBuilder()
        }

        /**
         * After byNumber, an optional display name can narrow the match.
         */
        inner class ByNumberBuilder : OptionsBuilder() {
            fun andDisplayName(displayName: String?): OptionsBuilder {
                this@Builder.displayName = displayName
                return this
            }
        }

        /**
         * Without andNumber the number stays null and fetch returns null, since a name alone is
         * not searched.
         */
        inner class ByDisplayNameBuilder : OptionsBuilder() {
            fun andNumber(number: String?): OptionsBuilder {
                this@Builder.number = number
                return this
            }
        }

        open inner class OptionsBuilder {
            fun withPhones(): OptionsBuilder {
                this@Builder.withPhones = true
                return this
            }

            fun withEmails(): OptionsBuilder {
                this@Builder.withEmails = true
                return this
            }

            fun withSoftPhones(): OptionsBuilder {
                this@Builder.withSoftPhones = true
                return this
            }

            /**
             * Turns on all three data options at once.
             */
            fun withAllData(): OptionsBuilder {
                return withPhones().withEmails().withSoftPhones()
            }

            /**
             * Each as* call builds a new ContactFetcher from the Builder's current values and
             * moves the work onto the io scheduler, so the provider and database queries never run
             * on the subscribing thread.
             */
            fun asMaybe(): Maybe<Contact> {
                return ContactFetcher(this@Builder, BriaGraph.contactsDB).fetchMaybe()
                        .subscribeOn(Schedulers.io())
            }

            fun asSingle(): Single<Optional<Contact>> {
                return ContactFetcher(this@Builder, BriaGraph.contactsDB).fetchSingle()
                        .subscribeOn(Schedulers.io())
            }

            fun asObservable(): Observable<Contact> {
                return ContactFetcher(this@Builder, BriaGraph.contactsDB).fetchObservable()
                        .subscribeOn(Schedulers.io())
            }

        }

    }

    companion object {

        private var TAG = "ContactFetcher"

        /**
         * For the mimetypes read here, DATA1 is the phone number, SIP address, email address or
         * company. DATA2 is the phone or email type, or the given name. DATA3 is the custom label,
         * or the family name.
         */
        private val PROJECTION = arrayOf(Data.CONTACT_ID, //IMPORTANT: When adding more items please add proper constants in "indexes"
                Data.RAW_CONTACT_ID, Data.MIMETYPE, ContactsContract.Contacts.DISPLAY_NAME, Data.PHOTO_URI, Data.DATA1, Data.DATA2, Data.DATA3, ContactsContract.Contacts.CUSTOM_RINGTONE)
        /**
         * Each index is the position of its column in PROJECTION; the cursor getters in
         * getLocalContactFromCursor depend on this order.
         */
        private val CONTACT_ID_IDX = 0
        private val RAW_CONTACT_ID_IDX = 1
        private val MIMETYPE_IDX = 2
        private val DISPLAY_NAME_IDX = 3
        private val PHOTO_URI_IDX = 4
        private val DATA1_IDX = 5
        private val DATA2_IDX = 6
        private val DATA3_IDX = 7
        private val CUSTOM_RINGTONE_IDX = 8

        private var WHERE_MIMETYPE = Data.MIMETYPE + "=?"
        private var WHERE_CONTACT_ID = Data.CONTACT_ID + "=?"
        /**
         * PHONE_NUMBERS_EQUAL compares numbers the provider's phone-aware way rather than as plain
         * text.
         */
        private val WHERE_PHONE_NUMBER = String.format("PHONE_NUMBERS_EQUAL(%s, ?)", Data.DATA1)
        /**
         * Plain equality on DATA1, joined with the mimetype clause so only SIP address rows can
         * match in practice.
         */
        private val WHERE_SIP_ADDRESS = String.format("(%s=?)", Data.DATA1)

        internal fun builder(contextRef: WeakReference<Context>): Builder {
            return Builder(contextRef)
        }

        /**
         * Removes a scheme-like prefix before the first ":" when that colon comes before any "@".
         * Examples: "sip:1234@host" becomes "1234@host"; "1234@host:5060" stays, because "@" comes
         * first; ":1234" stays, because the colon is at index 0; null or empty gives "".
         */
        private fun cleanupNumber(number: String?): String {
            if (TextUtils.isEmpty(number)) {
                return ""
            }
            var cleanNumber = number
            val start = number!!.indexOf(":")
            if (start > 0) {
                val end = number.indexOf("@")
                if (start < end || end == -1) {
                    cleanNumber = number.substring(start + 1)
                }
            }
            return cleanNumber!!
        }

        /**
         * Logs only when the client config is in debug mode, so these messages do not appear in
         * release logs.
         */
        private fun debug(message: String) {
            if (ClientConfig.get().isDebugMode) {
                Log.d(TAG, message)
            }
        }
    }
}
