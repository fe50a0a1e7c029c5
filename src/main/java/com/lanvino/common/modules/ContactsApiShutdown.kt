/*
 * Shutdown hook for ContactsApiImpl, registered by ContactsApiInitializer; it calls destroy on the
 * instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.ContactsApiImpl

internal object ContactsApiShutdown : (ContactsApiImpl) -> Unit {
    override fun invoke(controller: ContactsApiImpl) {
        controller.destroy()
    }
}
