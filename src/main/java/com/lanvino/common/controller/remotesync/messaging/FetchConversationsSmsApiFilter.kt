/*
 * Passes any SmsApi account regardless of its enabled flag; disabled SmsApi accounts still pass,
 * and accounts of every other type fail.
 */
package com.lanvino.common.controller.remotesync.messaging

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.branding.EAccountType

internal object FetchConversationsSmsApiFilter : IAccountsFilter {
    override fun pass(account: Account): Boolean {
        return account.type == EAccountType.SmsApi
    }
}
