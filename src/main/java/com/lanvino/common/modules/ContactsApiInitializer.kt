/*
 * Builds ContactsApiImpl with ContactsDbProvider, a function that returns the graph's contactsDB
 * when called, and registers ContactsApiShutdown for it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.ContactsApiImpl

internal object ContactsApiInitializer : () -> ContactsApiImpl {
    override fun invoke(): ContactsApiImpl = BriaGraph.registerForShutdown(ContactsApiImpl(BriaGraph.application, BriaGraph.settings, ContactsDbProvider), ContactsApiShutdown)
}
