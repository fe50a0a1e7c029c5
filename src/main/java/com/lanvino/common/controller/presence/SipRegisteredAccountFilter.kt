/*
 * Passes only SIP accounts in the Registered state. The manager counts them to decide whether any
 * SIP account is registered, which feeds into DnD eligibility.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.branding.EAccountType

internal object SipRegisteredAccountFilter : IAccountsFilter {
    override fun pass(a: Account) = a.type == EAccountType.Sip && a.state == ERegistrationState.Registered
}
