/*
 * Dialer presenter that derives voicemail status from the primary account's calling-mode settings
 * for the current connection type. It keeps the last non-empty dialed number in the phone
 * controller so getLastCalled can return it. onCreate must run before vMStatus is read, because it
 * sets the network module that vMStatus dereferences.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.voip.ui.main.dialer.DialerPresenter

class GenbandDialerPresenter : DialerPresenter() {
    private var mNetworkModule: NetworkModule? = null
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    override fun onCreate() {
        super.onCreate()
        mNetworkModule = BriaGraph.networkModule
    }

    /**
     * Wi-Fi reads the Wi-Fi calling mode, and any other connection reads the mobile data mode. For
     * example, on Wi-Fi with GenbandAccWifiCallingMode 0 the result is VoiceMail, while on mobile
     * data with GenbandMobileDataCallingMode 1 it falls back to super. Without a primary account
     * it also falls back to super.
     */
    override val vMStatus: EVMStatus get() {
        val primaryAccount = accounts.primaryAccount
        return if (primaryAccount != null) {
            val connectionType = mNetworkModule!!.connectionType
            if (connectionType == INetworkObserver.ENetworkType.WIFI) {
                val vmStatus = primaryAccount.getInt(EAccountSetting.GenbandAccWifiCallingMode)
                if (vmStatus == 0) {
                    return EVMStatus.VoiceMail
                }
            } else {
                val vmStatus = primaryAccount.getInt(EAccountSetting.GenbandMobileDataCallingMode)
                if (vmStatus == 0) {
                    return EVMStatus.VoiceMail
                }
            }
            super.vMStatus
        } else {
            super.vMStatus
        }
    }

    override fun dial(numberToDial: String) {
        super.dial(numberToDial)
        // Empty numbers are not saved, so the previous saved number stays.
        if (!TextUtils.isEmpty(numberToDial)) {
            phoneCtrl.setSavedDialerNumber(numberToDial)
        }
    }

    override fun getLastCalled(): String {
        // The saved number takes precedence; the base last-called value is used only when nothing
        // non-empty was saved.
        return if (!TextUtils.isEmpty(phoneCtrl.getSavedDialerNumber())) {
            phoneCtrl.getSavedDialerNumber()
        } else super.getLastCalled()
    }

    fun fireToRefreshNumberToDial(number: String) {
        firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, number)
    }

    /**
     * Left empty, so this dialer fires no unknown-error event.
     */
    override fun fireToUnknowError() {}
}
