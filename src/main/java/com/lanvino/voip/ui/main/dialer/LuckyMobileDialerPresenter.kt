/*
 * Extends the shared dialer presenter with two checks for its screen. One reports whether the
 * primary account has crossed into or out of Registered since the last check. The other reads a
 * WiFi warning setting. Settings and accounts are fetched from BriaGraph on every access.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph

class LuckyMobileDialerPresenter : DialerPresenter() {
    /*
     * Last significant registration state of the primary account:
     * Registered or not registered.
     */
    private var mOldPrimaryAcctStatus = ERegistrationState.Unregistered

    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    /**
     * Only crossings count, and the stored state changes only when one is reported. For example,
     * with Registered stored and Unregistered current, it returns true; a second call then returns
     * false. With no primary account it returns false and keeps the stored state.
     */
    fun isAccountStatusSignificantChanged(): Boolean {
        val primary = accounts.primaryAccount ?: return false

        val currentStatus = primary.state

        if (mOldPrimaryAcctStatus == ERegistrationState.Registered && currentStatus != ERegistrationState.Registered) {
            mOldPrimaryAcctStatus = currentStatus
            return true
        }

        if (mOldPrimaryAcctStatus != ERegistrationState.Registered && currentStatus == ERegistrationState.Registered) {
            mOldPrimaryAcctStatus = currentStatus
            return true
        }

        return false
    }

    fun doNotAskWiFiWarningDialog(): Boolean {
        return settings.getBool(ESetting.WiFiWarningDialogShow)

    }


}
