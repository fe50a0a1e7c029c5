/*
 * Works as an IAccountsFilter for the contacts screens: pass() is true only when an account's type
 * is SIP and its IsIMPresence boolean setting is on.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * A filter returning all Sip accounts with "SIP IM/Presence" enabled
 */
internal object SipImAccountFilter : IAccountsFilter {
    override fun pass(account: Account) =
        account.type === EAccountType.Sip && account.getBool(EAccountSetting.IsIMPresence)
}
