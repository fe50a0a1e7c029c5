/*
 * Reads BriaGraph.contactsDB on every call, so the database is fetched only when a holder invokes
 * it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.data.ContactsDB

internal object ContactsDbProvider : () -> ContactsDB {
    override fun invoke(): ContactsDB {
        return BriaGraph.contactsDB
    }
}
