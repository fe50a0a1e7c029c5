/*
 * Lets through only enabled accounts of type SmsApi; a disabled SmsApi account fails just like an
 * account of another type.
 */
package com.lanvino.common.controller.remotesync.messaging

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.branding.EAccountType

internal object OnChannelStateChangedSmsApiFilter : IAccountsFilter {
    override fun pass(acc: Account): Boolean {
        return acc.type == EAccountType.SmsApi && acc.isEnabled
    }
}
