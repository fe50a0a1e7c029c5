/*
 * Writes contacts to the Android contacts provider and keeps each contact's softphones and
 * extension in a separate ContactsDB. Create, update and remove first resolve the weakly held
 * context and check WRITE_CONTACTS, then run a single applyBatch. Create and update build their
 * insert operations in getContactInsertOperations and, on success, call saveExternalData with the
 * contact ID. Data rows either target an existing raw contact by rawId or, when rawId is zero or
 * less, point by back reference to a raw contact inserted earlier in the same batch.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.ContentProviderOperation
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.text.TextUtils

import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.Log

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

/**
 * The context is held weakly, so every public method returns its failure value once the context
 * has been collected.
 */
class ContactManager(
    private val mContextRef: WeakReference<Context>,
    private val mContactsDB: ContactsDB
)
{
    /**
     * @return empty string if contact was not created or error occurs
     */
    fun createContact(newContact: Contact): String
    {
        val context = mContextRef.get() ?: run {
            Log.e(TAG, "Context is null!")
            return ""
        }

        if (!PermissionHandler.checkPermission(context, Manifest.permission.WRITE_CONTACTS))
        {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot create.")
            return ""
        }

        // For a new contact, operation 0 is the raw contact insert, so results[0].uri is that raw
        // contact's URI. With a positive rawId, it is the URI of the inserted name row.
        val operations = getContactInsertOperations(newContact)
        var uri: Uri? = null
        try
        {
            val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            if (results.isNotEmpty() && results[0] != null)
            {
                uri = results[0].uri
            }
            // A count mismatch is only logged here. The contact still counts as created when the
            // first result has a URI.
            if (results.size != operations.size)
            {
                Log.w(TAG, "Some insert operations was failed, total ${operations.size}, successes ${results.size}")
            }
        }
        catch (e: Exception)
        {
            Log.e(TAG, "Contacts exception", e)
            return ""
        }

        if (uri == null)
        {
            Log.w(TAG, "URI of created contact is empty!")
            return ""
        }

        var contactId: String? = null
        try
        {
            // If query returns null, the !! throws inside the try, and the catch turns that into
            // an empty result.
            context.contentResolver.query(
                uri, arrayOf(ContactsContract.Data.CONTACT_ID), null, null, null
            )!!.use {
                if (it.moveToFirst())
                {
                    contactId = it.getString(0)
                }
            }
        }
        catch (e: Exception)
        {
            Log.e(TAG, "Contacts exception", e)
            return ""
        }

        if (TextUtils.isEmpty(contactId))
        {
            Log.w(TAG, "Contact ID is empty!")
            return ""
        }

        // External data is saved only once a non-empty contact ID exists, and it is keyed by that
        // contact ID, not by the raw ID.
        saveExternalData(newContact, contactId!!)

        return contactId!!
    }

    fun updateContact(updatedContact: Contact): Boolean
    {
        val context = mContextRef.get() ?: run {
            Log.e(TAG, "Context is null!")
            return false
        }

        if (!PermissionHandler.checkPermission(context, Manifest.permission.WRITE_CONTACTS))
        {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot update.")
            return false
        }

        val contactId = updatedContact.id
        val operations = ArrayList<ContentProviderOperation>()

        // Remove all old contact data
        operations.add(
            ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
                WHERE_ID_AND_MIME_TYPE, arrayOf(contactId, StructuredName.CONTENT_ITEM_TYPE)
            ).build()
        )
        // Only work-type organization rows are deleted, matching the only type
        // getContactInsertOperations writes. Other organization rows on the contact remain.
        operations.add(
            ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(
                    WHERE_ID_AND_MIME_TYPE_EXTRA, arrayOf(
                        contactId, Organization.CONTENT_ITEM_TYPE, Organization.TYPE_WORK.toString()
                    )
                ).build()
        )
        operations.add(
            ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
                WHERE_ID_AND_MIME_TYPE, arrayOf(
                    contactId, SipAddress.CONTENT_ITEM_TYPE
                )
            ).build()
        )
        operations.add(
            ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
                WHERE_ID_AND_MIME_TYPE, arrayOf(
                    contactId, Phone.CONTENT_ITEM_TYPE
                )
            ).build()
        )
        operations.add(
        ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
            WHERE_ID_AND_MIME_TYPE, arrayOf(
                contactId,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
            )
        ).build()
    )
        operations.add(
            ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
                WHERE_ID_AND_MIME_TYPE, arrayOf(
                    contactId, Photo.CONTENT_ITEM_TYPE
                )
            ).build()
        )

        // The deletes come before the inserts in one batch, so the re-inserted rows are not
        // removed by the selections above. The inserts use updatedContact.rawId for
        // RAW_CONTACT_ID.
        operations.addAll(getContactInsertOperations(updatedContact))

        try
        {
            val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            // Unlike createContact, any mismatch fails the update, and external data is then left
            // unchanged.
            if (results.size != operations.size)
            {
                Log.w(TAG, "Some operations were failed, total ${operations.size}, successes ${results.size}")
                return false
            }
        }
        catch (e: Exception)
        {
            Log.e(TAG, "Contacts exception", e)
            return false
        }

        // Requires updatedContact.id to be non-null; the !! throws otherwise.
        saveExternalData(updatedContact, updatedContact.id!!)
        return true
    }

    fun removeContact(contactId: String): Boolean
    {
        val context = mContextRef.get() ?: run {
            Log.e(TAG, "Context is null!")
            return false
        }

        if (!PermissionHandler.checkPermission(context, Manifest.permission.WRITE_CONTACTS))
        {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot delete.")
            return false
        }

        val operations = ArrayList<ContentProviderOperation>()

        // WHERE_ID compares CONTACT_ID, so this deletes every raw contact row belonging to that
        // aggregate contact.
        operations.add(
            ContentProviderOperation.newDelete(RawContacts.CONTENT_URI).withSelection(
                WHERE_ID, arrayOf(contactId)
            ).build()
        )

        try
        {
            val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            if (results.size != operations.size)
            {
                Log.w(TAG, "Delete operation was failed")
                return false
            }
        }
        catch (e: Exception)
        {
            Log.e(TAG, "Contacts exception", e)
            return false
        }

        // Delete all external(database) data
        mContactsDB.deleteAllSoftphones(contactId)
        // The database rows are removed only after the provider delete succeeded; on any earlier
        // return they stay.
        mContactsDB.deleteExtension(contactId)

        return true
    }

    private fun getContactInsertOperations(contact: Contact): ArrayList<ContentProviderOperation>
    {
        val operations = ArrayList<ContentProviderOperation>()
        val rawContactId = contact.rawId
        var builder: ContentProviderOperation.Builder

        // A rawId of zero or less means a new raw contact. It is inserted first with a null
        // account and aggregation disabled, so the provider does not join it with other contacts.
        // Every later row refers back to it at index 0.
        if (rawContactId <= 0)
        {
            operations.add(
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null) // nullable
                    .withValue(RawContacts.ACCOUNT_NAME, null) // nullable
                    .withValue(
                        RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED
                    ).build()
            )
        }

        // Names
        operations.add(
            newInsertOperationBuilder(rawContactId).withValue(
                Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE
            ).withValue(StructuredName.DISPLAY_NAME, contact.displayName)
                .withValue(StructuredName.FAMILY_NAME, contact.lastName)
                .withValue(StructuredName.GIVEN_NAME, contact.firstName).build()
        )

        // Photo
        if (contact.hasPhoto())
        {
            val context = mContextRef.get()
            // blockingGet blocks the calling thread until the photo Maybe completes. An empty
            // Maybe or a missing context yields null, and then no photo row is added.
            val photoBitmap = context?.let { contact.getPhotoAsMaybe(it).blockingGet() }

            photoBitmap?.let {
                Log.i(
                    TAG, "Save contact photo: size = ${it.width}x${it.height}px, " +
                            "${it.allocationByteCount} bytes"
                )
                val photoByteStream = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument of 100 does not change the output.
                it.compress(Bitmap.CompressFormat.PNG, 100, photoByteStream)
                Log.i(TAG, "Save contact photo: byte array size: ${photoByteStream.size()}")
                operations.add(
                    newInsertOperationBuilder(rawContactId).withValue(
                        Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE
                    ).withValue(Photo.PHOTO, photoByteStream.toByteArray()).build()
                )
                try
                {
                    photoByteStream.close()
                }
                catch (e: Exception)
                {
                    Log.e(TAG, "unable to close photoByteStream", e)
                }
            }
        }

        // Company
        if (!TextUtils.isEmpty(contact.company))
        {
            operations.add(
                newInsertOperationBuilder(rawContactId).withValue(
                    Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE
                ).withValue(Organization.COMPANY, contact.company)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK).build()
            )
        }

        // SipAddress
        if (!TextUtils.isEmpty(contact.sipAddress))
        {
            operations.add(
                newInsertOperationBuilder(rawContactId).withValue(
                    Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE
                ).withValue(SipAddress.SIP_ADDRESS, contact.sipAddress).build()
            )
        }

        // Phones
        for (phone in contact.phones)
        {
            // Entries of any other main type are skipped here.
            if (phone.mainType == PhoneNumber.MainType.PHONE_NUMBER)
            { // Only simple phone numbers
                builder = newInsertOperationBuilder(rawContactId).withValue(
                    Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE
                ).withValue(Phone.NUMBER, phone.number).withValue(Phone.TYPE, phone.subType)

                // A custom phone type carries its text label in DATA3.
                if (phone.subType == Phone.TYPE_CUSTOM)
                {
                    builder.withValue(Data.DATA3, phone.subtypeLabel)
                }
                operations.add(builder.build())
            }
        }

        // Emails
        for (emailData in contact.emails)
        {
            // Every email entry becomes a row, with type taken from rawType and the label always
            // set, whether or not it is empty.
            builder =
                newInsertOperationBuilder(rawContactId).withValue(
                    Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                ).withValue(
                    ContactsContract.CommonDataKinds.Email.ADDRESS, emailData.email
                ).withValue(
                    ContactsContract.CommonDataKinds.Email.TYPE, emailData.type.rawType
                ).withValue(ContactsContract.CommonDataKinds.Email.LABEL, emailData.label)
            operations.add(builder.build())
        }
        return operations
    }

    private fun saveExternalData(contact: Contact, contactId: String)
    {
        // Only the presence of the context is checked. If it is gone, nothing in the database
        // changes.
        mContextRef.get() ?: run {
            Log.e(TAG, "Context is null!")
            return
        }

        // Delete all old softphones
        mContactsDB.deleteAllSoftphones(contactId)
        // Save soft phones
        for (softphone in contact.softphones)
        {
            if (!TextUtils.isEmpty(softphone.number))
            {
                mContactsDB.insertSoftphone(contactId, softphone.number!!)
            }
        }
        // Save extension
        if (TextUtils.isEmpty(contact.extension))
        {
            // An empty extension removes any stored extension. Otherwise it is inserted with the
            // domain, which defaults to an empty string when null.
            mContactsDB.deleteExtension(contactId)
        }
        else
        {
            val domain = contact.domain ?: ""
            mContactsDB.insertExtension(contactId, contact.extension!!, domain, "")
        }
    }

    private fun newInsertOperationBuilder(rawContactId: Int): ContentProviderOperation.Builder
    {
        var builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
        // For example, rawId 0 takes RAW_CONTACT_ID from the result of operation 0 in the batch,
        // while rawId 42 writes 42 directly.
        builder = if (rawContactId <= 0)
        {
            // new contact, set back reference to operation
            builder.withValueBackReference(RawContacts.Entity.RAW_CONTACT_ID, 0)
        }
        else
        {
            builder.withValue(RawContacts.Entity.RAW_CONTACT_ID, rawContactId)
        }
        return builder
    }

    companion object
    {
        private const val TAG = "ContactManager"
        // These build selections such as "(contact_id = ?) AND (mimetype = ?) AND (data2 = ?)",
        // whose arguments must be given in that order: id, mime type, then type value.
        private const val WHERE_ID = Data.CONTACT_ID + " = ?"
        private const val WHERE_ID_AND_MIME_TYPE = "($WHERE_ID) AND (${Data.MIMETYPE} = ?)"
        private const val WHERE_ID_AND_MIME_TYPE_EXTRA =
            "$WHERE_ID_AND_MIME_TYPE AND (${Data.DATA2} = ?)"
    }
}
