/*
 * Picks out the team account and tests XMPP buddies for membership by comparing account
 * identifiers.
 */
package com.lanvino.common.teams

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * Finds the team account (the hardwired XMPP account) and checks buddies against it.
 */
class TeamsModule(private val accountsCtrl: IAccounts) {
    fun getTeamAccount(): Account? {
        // The first hardwired XMPP account in list order wins; null when there is none.
        return accountsCtrl.accounts
                .filter { acc -> acc.type == EAccountType.Xmpp }
                .firstOrNull { acc -> acc.getBool(EAccountSetting.Hardwired) }
    }

    fun isBuddyFromTeam(buddy: Buddy?): Boolean =
            (buddy as? XmppBuddy)?.let {
                // Null or non-XMPP buddies give false; an empty identifier never matches, and
                // without a team account the comparison is against null, which is also false.
                !it.key.accountIdentifier.isEmpty() && it.key.accountIdentifier == getTeamAccount()?.identifier
            } ?: false
}
