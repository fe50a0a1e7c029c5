/*
 * Accepts every account whose type is SmsApi, whether it is enabled or not, and rejects all other
 * account types.
 */
package com.lanvino.common.controller.remotesync.messaging

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.branding.EAccountType

internal object FetchChatsSmsApiFilter : IAccountsFilter {
    override fun pass(account: Account): Boolean {
        return account.type == EAccountType.SmsApi
    }
}
