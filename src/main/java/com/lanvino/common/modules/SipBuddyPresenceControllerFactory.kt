package com.lanvino.common.modules

import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.presence.SipBuddyPresenceController

/**
 * Builds the SIP buddy presence controller from the application, settings, buddy accounts,
 * accounts, own presence manager, license controller and contacts database, then registers destroy
 * as its shutdown callback.
 */
internal object SipBuddyPresenceControllerFactory: BriaFactory<SipBuddyPresenceController>({
    BriaGraph.registerForShutdown(
            SipBuddyPresenceController(
                    BriaGraph.application,
                    BriaGraph.settings,
                    BriaGraph.sipBuddyAccounts,
                    BriaGraph.accounts,
                    BriaGraph.ownPresenceManager,
                    BriaGraph.licenseController as ILicenseCtrlActions,
                    BriaGraph.contactsDB
            )
    ) { it.destroy() }
})
