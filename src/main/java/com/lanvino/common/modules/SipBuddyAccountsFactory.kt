/*
 * Builds SipBuddyAccounts from settings and accounts, with no shutdown callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

internal object SipBuddyAccountsFactory: BriaFactory<SipBuddyAccounts>({
    SipBuddyAccounts(
            BriaGraph.settings as ISettingsReader<ESetting>,
            BriaGraph.accounts
    )
})
