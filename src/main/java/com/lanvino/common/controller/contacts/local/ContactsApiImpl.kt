/*
 * Exposes the device contacts through Rx types: counting, fetching, creating, updating and
 * removing contacts, plus a stream of changed contact URIs. At construction it keeps a weak
 * reference to the application context, copies the system name display and sort order into app
 * settings, and registers a ContentObserver on the contacts URI. The observer is registered at
 * once if READ_CONTACTS is already granted, or later when the permission stream reports that
 * grant. The observer and every successful write both push URIs into one PublishSubject, which
 * getObservable hands out. destroy disposes the permission subscription, completes that subject
 * and unregisters the observer when the context is still held, then clears the reference.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.Context
import android.content.ContentUris
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.text.TextUtils

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PermissionsObservable

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.lang.ref.WeakReference

class ContactsApiImpl(
        context: Context,
        settings: Settings,
        private val contactsDB: () -> ContactsDB) : ContactsApi {

    companion object {
        var TAG = ContactsApiImpl::class.java.simpleName;

        /**
         * Turns a raw display-order value into a log label; any value outside the two known
         * arrangements is tagged as unexpected.
         */
        private fun logDisplayOrder(dOrder: Int): String = when (dOrder) {
            ContactNamesArrangement.FirstNameThenLastName.rawValue -> "1 (FIRST NAME FIRST)"
            ContactNamesArrangement.LastNameThenFirstName.rawValue -> "2 (LAST NAME FIRST)"
            else -> "$dOrder (unexpected value)"
        }

        private fun logSortOrder(sOrder: Int): String = when (sOrder) {
            ContactsSortBy.FirstName.rawValue -> "1 (BY FIRST NAME)"
            ContactsSortBy.LastName.rawValue -> "2 (BY LAST NAME)"
            else -> "$sOrder (unexpected value)"
        }

        /**
         * The id must parse as a Long; a non-numeric id throws NumberFormatException, which inside
         * the write callables turns into an error on the returned Rx type.
         */
        private fun getContactUri(contactId: String): Uri {
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId.toLong())
        }
    }

    /**
     * Has no replay, so subscribers see only URIs emitted after they subscribe; it receives values
     * both from the observer on the main thread and from write callables on the subscribing
     * thread.
     */
    private val mBridgeObservable = PublishSubject.create<Uri>()

    private var mContactsObserver: ContentObserver? = null

    /**
     * Holds the application context rather than the caller's context.
     */
    private val mContextRef: WeakReference<Context>

    private val mPermissionsObservableDisposable: Disposable

    init {

        mContextRef = WeakReference(context.applicationContext)

        updateContactOrderSettings(settings)

        // Only READ_CONTACTS grant events get through; registerObserver returns early when an
        // observer already exists, so repeated grant events do not register twice.
        mPermissionsObservableDisposable = PermissionsObservable.getObservable()
                .subscribeOn(Schedulers.io())
                .filter { (_, permission) -> TextUtils.equals(permission, Manifest.permission.READ_CONTACTS) }
                .filter { it.granted }
                .subscribe({ registerObserver() }, { e -> com.lanvino.common.util.Log.e(TAG, "", e) })

        // Covers the case where the permission was already granted before this object was built.
        registerObserver()
    }

    /**
     * Both checks throw inside the callable, so a missing context or permission reaches the
     * subscriber as an error rather than a count.
     */
    override fun count(): Single<Int> {
        return Single.fromCallable {
            if (mContextRef.get() == null) {
                throw Exception("Context is null")
            }
            if (!PermissionHandler.checkPermission(mContextRef.get()!!, Manifest.permission.READ_CONTACTS)) {
                throw Exception("READ_CONTACTS permission is not granted")
            }
            // use closes the cursor after reading its count; a null cursor fails the Single
            // through the !! operator.
            mContextRef.get()!!.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)!!.use(Cursor::getCount)
        }
    }

    override fun getObservable(): Observable<Uri> {
        return mBridgeObservable
    }

    override fun getContact(): ContactFetcher.Builder {
        return ContactFetcher.builder(mContextRef)
    }

    override fun createContact(newContact: Contact): Single<String> {
        return Single.fromCallable {
            val contactId = ContactManager(mContextRef, contactsDB()).createContact(newContact)
            if (contactId.isEmpty()) {
                throw Exception("Create contact failed")
            }
            mBridgeObservable.onNext(getContactUri(contactId))
            return@fromCallable contactId
        }
    }

    override fun updateContact(updatedContact: Contact): Single<String> {
        return Single.fromCallable {
            val isUpdated = ContactManager(mContextRef, contactsDB()).updateContact(updatedContact)
            if (!isUpdated) {
                throw Exception("Update contact [id = ${updatedContact.id}] failed")
            }
            mBridgeObservable.onNext(getContactUri(updatedContact.id))
            return@fromCallable updatedContact.id
        }
    }

    /**
     * The removal is announced with the removed contact's URI, so subscribers may receive URIs for
     * contacts that no longer exist.
     */
    override fun removeContact(contactId: String): Completable {
        return Completable.fromAction {
            val isRemoved = ContactManager(mContextRef, contactsDB()).removeContact(contactId)
            if (!isRemoved) {
                throw Exception("Remove contact [id = $contactId] failed")
            }
            mBridgeObservable.onNext(getContactUri(contactId))
        }
    }

    /**
     * The permission subscription is disposed first so a late grant cannot register a new observer
     * after the existing one is removed.
     */
    override fun destroy() {
        mPermissionsObservableDisposable.dispose()
        unregisterObserver()
        mContextRef.clear()
    }

    private fun updateContactOrderSettings(settings: Settings) {
        // Without a context nothing is read or written, and the stored order settings stay as they
        // are.
        val context = mContextRef.get() ?: return run {
            com.lanvino.common.util.Log.e(TAG, "Context is null!")
            return
        }

        var switchCauseCallFailure = false

        var displayOrder: Int
        var sortOrder: Int

        // The stored values are the fallback; if the system lookup throws, they are what gets
        // logged and checked below.
        val oldDisplayOrder = settings.getInt(ESetting.ContactDisplayOrder)
        val oldSortOrder = settings.getInt(ESetting.ContactSortOrder)

        displayOrder = oldDisplayOrder
        sortOrder = oldSortOrder

        try {
            // Get current system order settings
            displayOrder = android.provider.Settings.System.getInt(context.contentResolver, "android.contacts.DISPLAY_ORDER")
            sortOrder = android.provider.Settings.System.getInt(context.contentResolver, "android.contacts.SORT_ORDER")
        } catch (e: Exception) {
            com.lanvino.common.util.Log.e(TAG, "Failed to get contact system order setting - $e")
            switchCauseCallFailure = true
        }

        com.lanvino.common.util.Log.i(TAG, "Display order is ${logDisplayOrder(displayOrder)}")
        com.lanvino.common.util.Log.i(TAG, "Sort order is ${logSortOrder(sortOrder)}")

        // Valid only when the display order is one of the two arrangements and the sort order is
        // one of the two sort keys; a known display order with any other sort value is still
        // invalid.
        val orderSettingsValid = when {
            displayOrder != ContactNamesArrangement.FirstNameThenLastName.rawValue
                    && displayOrder != ContactNamesArrangement.LastNameThenFirstName.rawValue -> false

            else -> sortOrder == ContactsSortBy.FirstName.rawValue
                    || sortOrder == ContactsSortBy.LastName.rawValue
        }

        com.lanvino.common.util.Log.i(TAG, "Order settings valid = $orderSettingsValid")

        // The old values are logged only when the system values differ from the stored ones.
        if (displayOrder != oldDisplayOrder || sortOrder != oldSortOrder) {
            com.lanvino.common.util.Log.i(TAG, "OLD display order is ${logDisplayOrder(oldDisplayOrder)}")
            com.lanvino.common.util.Log.i(TAG, "OLD sort order is ${logSortOrder(oldSortOrder)}")
        }

        when {
            // In this case the stored order is left unchanged and the user-facing order buttons
            // are turned on; nothing here ever turns them back off.
            switchCauseCallFailure || !orderSettingsValid -> {
                com.lanvino.common.util.Log.i(TAG, "Contact read system order settings failed or it have unexpected value(s) - allow User to control it in Preferences")
                settings.set(ESetting.EnableContactOrderButtons, true)
            }

            else -> {
                settings.set(ESetting.ContactDisplayOrder, displayOrder)
                settings.set(ESetting.ContactSortOrder, sortOrder)
            }
        }
    }

    private fun registerObserver() {
        val context = mContextRef.get() ?: return run {
            com.lanvino.common.util.Log.e(TAG, "Context is null!")
            return
        }

        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            com.lanvino.common.util.Log.d(TAG, "READ_CONTACTS permission is not granted yet")
            return
        }

        if (mContactsObserver != null) {
            com.lanvino.common.util.Log.d(TAG, "Contacts observer already registered")
            return
        }

        // The main-looper Handler makes onChange run on the main thread.
        mContactsObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                // The old single-argument callback is routed to the two-argument one with the
                // contacts URI, so subscribers always receive a URI.
                onChange(selfChange, ContactsContract.Contacts.CONTENT_URI)
            }

            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // A null URI from the system would throw here.
                mBridgeObservable.onNext(uri!!)
            }
        }
        // With notifyForDescendants false, only notifications for exactly this URI fire, not those
        // for URIs below it.
        context.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mContactsObserver!!)
        com.lanvino.common.util.Log.d(TAG, "Contacts observer successfully registered")
    }

    private fun unregisterObserver() {
        val context = mContextRef.get() ?: return run {
            com.lanvino.common.util.Log.e(TAG, "Context is null!")
            return
        }

        // After completion PublishSubject ignores further onNext calls, so writes made after
        // destroy emit nothing.
        mBridgeObservable.onComplete()
        mContactsObserver?.let {
            context.contentResolver.unregisterContentObserver(mContactsObserver!!)
            mContactsObserver = null
        }
    }
}
