/*
 * Account filter that passes an account only when its type is Sip and it is not temporary, so both
 * conditions must hold.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.branding.EAccountType

internal object RemoteSyncCallLogModuleOnAccountsChangedSipAccounts1 : IAccountsFilter {
	override fun pass(it: Account) =
			it.type == EAccountType.Sip && !it.isTemporary
}
