/*
 * Finds a registered account whose Domain setting matches a server's domain, ignoring case. It
 * returns missing when the FeatureImps or ImPresence setting is off, or when no account matches.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Optional

class SipBuddyAccounts(private val settings: ISettingsReader<ESetting>, private val accounts: IAccounts) {
    /**
     * Both settings must be true, otherwise no account is examined.
     */
    fun findRegisteredAccountForServer(server: Server): Optional<Account> {
        if (!settings.getBool(ESetting.FeatureImps)) {
            return Optional.missing()
        }
        if (!settings.getBool(ESetting.ImPresence)) {
            return Optional.missing()
        }
        // registered account whose domain matches the server
        val result: Account? = accounts.getAccount(IAccountsFilter { account ->
            account.state == ERegistrationState.Registered &&
                    account.getStr(EAccountSetting.Domain).equals(server.domain, ignoreCase = true)
        })
        // A null result from the filter becomes a missing Optional rather than a null.
        return Optional.fromNullable(result)
    }
}
