/*
 * Creates the contacts database through ContactsDB.create from the application context; no
 * shutdown hook is registered.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.data.ContactsDB

internal object ContactsDbInitializer : () -> ContactsDB {
    override fun invoke(): ContactsDB {
        return ContactsDB.create(BriaGraph.application)
    }
}
