/*
 * Selects registered accounts that can carry presence; the manager counts them to decide whether
 * any presence-capable account exists.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

internal object PresenceAccountFilter : IAccountsFilter {

    override fun pass(a: Account): Boolean {
        // Registered Xmpp accounts, and registered Sip accounts with IM presence enabled
        val isPresenceEnabledXmpp = a.type == EAccountType.Xmpp
        // A SIP account counts only when IsIMPresence is set, while a registered XMPP account
        // always counts. For example, a registered SIP account with IsIMPresence false fails.
        val isPresenceEnabledSip = a.type == EAccountType.Sip && a.getBool(EAccountSetting.IsIMPresence)
        val isRegisteredAccount = a.state == ERegistrationState.Registered
        return (isPresenceEnabledXmpp || isPresenceEnabledSip) && isRegisteredAccount
    }
}
