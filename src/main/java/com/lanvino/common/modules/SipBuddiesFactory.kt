/*
 * Builds SipBuddies from the application, settings, presence controller, the migration
 * controller's observable and the contacts database, then registers shutdown as its callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.SipBuddies

internal object SipBuddiesFactory: BriaFactory<SipBuddies>({
    BriaGraph.registerForShutdown(
            SipBuddies(
                    BriaGraph.application,
                    BriaGraph.settings,
                    BriaGraph.sipBuddyPresenceController,
                    BriaGraph.migrateCtrl.observable,
                    BriaGraph.contactsDB
            )
    ) { it.shutdown() }
})
