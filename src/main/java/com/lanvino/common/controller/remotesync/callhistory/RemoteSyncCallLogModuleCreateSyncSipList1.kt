/*
 * Account filter that accepts every account whose type is Sip, temporary ones included, unlike the
 * filter that also excludes temporary accounts.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.branding.EAccountType

internal object RemoteSyncCallLogModuleCreateSyncSipList1 : IAccountsFilter {
	override fun pass(acc: Account) = acc.type == EAccountType.Sip
}
