/*
 * Looks up a device contact by exact given name, returning the contact ID of the first matching
 * data row. It returns null when READ_CONTACTS is not granted, when the query returns no cursor,
 * or when nothing matches.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.Log

object AndroidContactUtils
{
    private const val TAG = "AndroidContactUtils"

    fun findContactByFirstName(context: Context, firstName: String): String?
    {
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS))
        {
            Log.w(TAG, "READ_CONTACTS permission not granted.")
            return null
        }

        // Index 0 is valid because the projection below asks for exactly one column.
        val contactIdColumn = 0
        var contactId: String? = null
        val contactsUri = Data.CONTENT_URI
        val projection = arrayOf(StructuredName.CONTACT_ID) // column
        val selection = StructuredName.GIVEN_NAME + " = ?" // column = stringtocompare
        val selectionArgs = arrayOf(firstName)

        // The query runs against the generic Data table, filtered only on the given name column.
        // Any row with that value in that column can match, and only the first row's CONTACT_ID is
        // read; use closes the cursor even on the early return.
        context.contentResolver.query(contactsUri, projection, selection, selectionArgs,
            null)?.use { cursor ->
            if (!cursor.moveToFirst())
            {
                return null
            }
            contactId = cursor.getString(contactIdColumn)
        }

        return contactId
    }
}
