/*
 * Account filter that passes only enabled SIP accounts with a non-empty ProvisioningDialPlan
 * setting. TextUtils.isEmpty treats a null setting as empty, so those accounts are rejected too.
 */
package com.lanvino.voip.ui.main.dialer

import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

internal object ProvisioningDialPlanSipFilter : IAccountsFilter {
    override fun pass(account: Account): Boolean {
        return account.type == EAccountType.Sip && !TextUtils.isEmpty(account.getStr(EAccountSetting.ProvisioningDialPlan)) && account.isEnabled
    }
}
