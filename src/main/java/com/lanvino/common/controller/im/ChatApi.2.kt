package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet

/**
 * The account type comes from the conversation's type, so the same accountId can resolve to
 * different accounts depending on the conversation kind.
 */
fun ImConversationData.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(this.accountId, ImpsUtils.getAccountTypeFromConversationType(this.type)))
}

/**
 * Chat rooms are always looked up as XMPP accounts, whatever else the room holds.
 */
fun ChatRoom.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(this.accountId, EAccountType.Xmpp))
}

fun ParticipantsSet.getAccount(accCtrl: IAccounts): Account? {
    // Get account for first participant
    val firstParticipant: Participant? = iterator().next()
    // A null first participant yields a null account without querying the accounts controller.
    return firstParticipant?.let {
        accCtrl.getAccount(
            AccountsFilter.USER_AT_DOMAIN(
                it.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(
                    it.key
                )
            )
        )
    }
}
