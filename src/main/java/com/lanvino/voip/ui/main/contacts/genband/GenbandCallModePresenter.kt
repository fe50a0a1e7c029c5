/*
 * Backs the call-mode chooser. setConfiguration stores the friend's names and call flags from a
 * Bundle, and initCallModeList rebuilds the list of modes allowed by the global and account
 * settings. callModeDataProvider exposes that list to the screen, and call forwards the stored
 * details with the chosen mode to the phone controller. setConfiguration must run before
 * initCallModeList, because the circuit-switch check reads the friend name.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.voip.R

import java.util.LinkedList

class GenbandCallModePresenter : AbstractPresenter() {
    /**
     * Shared by initCallModeList and callModeDataProvider; clean on the provider empties it.
     */
    private val mCallModeList = LinkedList<IconizedListItem>()
    private var friendName: String? = null
    private var friendNickName: String? = null
    private var friendDisplayName: String? = null
    private var offerVideo = false
    private var forGrab = false
    private var prefixCall = false

    /**
     * These getters read BriaGraph on every access instead of caching a reference.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    /**
     * Clearing first keeps repeated calls from duplicating rows. The order of the checks sets the
     * display order. For example, if VoIP is allowed both globally and on the account, and only
     * click-to-call is also enabled, the result is two rows: VoIP, then click-to-call.
     */
    internal fun initCallModeList() {
        mCallModeList.clear()
        if (settings.getBool(ESetting.AllowVoipCalls) && currentAccount.getBool(EAccountSetting.GenbandAccEnableCMVoIP)) {
            mCallModeList.add(IconizedListItem(getString(R.string.tUseVoip), 0))
        }
        // Circuit switch is offered only when the friend name is all digits and the account
        // enables it.
        if (TextUtils.isDigitsOnly(friendName) && currentAccount.getBool(EAccountSetting.GenbandAccEnableCMCS)) {
            mCallModeList.add(IconizedListItem(getString(R.string.tUseCircuitSwitch), 0))
        }
        if (currentAccount.getBool(EAccountSetting.GenbandAccEnableSingleStageDialing)) {
            mCallModeList.add(IconizedListItem(getString(R.string.tUseSingleStageDialing), 0))
        }
        if (currentAccount.getBool(EAccountSetting.GenbandAccEnableClickToCall)) {
            mCallModeList.add(IconizedListItem(getString(R.string.tUseClickToCall), 0))
        }
    }

    /**
     * Both this and currentAccount use the first account, so at least one account must exist.
     */
    internal val mobileDn: String
        get() = accounts.accounts[0].getStr(EAccountSetting.GenbandMobileDn)

    internal val currentAccount: Account
        get() = accounts.accounts[0]


    /**
     * Missing boolean keys read as false and missing string keys as null.
     */
    fun setConfiguration(bundle: Bundle) {
        friendName = bundle.getString("FRIEND_NAME")
        friendNickName = bundle.getString("FRIEND_NICK_NAME")
        friendDisplayName = bundle.getString("FRIEND_DISPLAY_NAME")
        offerVideo = bundle.getBoolean("OFFER_VIDEO")
        forGrab = bundle.getBoolean("FOR_GRAB")
        prefixCall = bundle.getBoolean("PREFIX_CALL")
    }

     /**
      * The mode is passed through unchanged; the other six arguments come from the last
      * setConfiguration.
      */
     fun call(callMode: Int) {
        phoneCtrl.call7Params(
            friendName, friendNickName, friendDisplayName,
            offerVideo, forGrab, prefixCall, callMode
        )
    }

    /**
     * Reads the live list, so it always reflects the most recent initCallModeList.
     */
    internal val callModeDataProvider: ISimpleDataProvider<IconizedListItem> =
        object : ISimpleDataProvider<IconizedListItem> {
            override fun getItemsCount(): Int {
                return mCallModeList.size
            }

            override fun getItemAt(index: Int): IconizedListItem {
                return mCallModeList[index]
            }

            override fun clean() {
                mCallModeList.clear()
            }
        }
}
