/*
 * Narrows the base call-log menu rules and redirects contact viewing. IM and video calls are
 * refused for rows whose number matches the account's meet-me conference SIP URI. Transfer is
 * refused when the primary account disables it. Rows with no local contact open the matching
 * Genband friend instead, when one is found.
 */
package com.lanvino.voip.ui.main.calllog.genband

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.ui.main.calllog.CallLogListPresenter
import com.lanvino.voip.ui.main.calllog.numberForContacts
import com.lanvino.voip.ui.main.calllog.isLocalContactExists

class GenbandCallLogListPresenter : CallLogListPresenter() {

    /**
     * Read from BriaGraph on every access rather than cached.
     */
    private val accounts: IAccounts
        get() = BriaGraph.accounts

    /**
     * Needs a row, a non-empty numberForContacts and no existing local contact.
     */
    override fun isMenuAddContactEnabled(position: Int): Boolean {
        val item = getGroupItemAt(position)
        return item != null &&
                item.numberForContacts.length > 0 &&
                !item.isLocalContactExists
    }

    override fun isMenuSendImEnabled(position: Int): Boolean {
        return !isMeetMeConference(position) &&
                super.isMenuSendImEnabled(position)
    }

    override fun isMenuVideoCallEnabled(position: Int): Boolean {
        return !isMeetMeConference(position) &&
                super.isMenuVideoCallEnabled(position)
    }

    override fun isMenuTransferCallEnabled(position: Int): Boolean {
        val account = accounts.primaryAccount
        // With no primary account the setting is not checked, and only the base rule decides.
        return (account == null || !account.getBool(EAccountSetting.GenbandAccDisableCallTransfer)) &&
                super.isMenuTransferCallEnabled(position)
    }

    override fun onMenuViewContact(position: Int) {
        val item = getGroupItemAt(position)
        if (item != null) {
            // Only rows without a local contact try the Genband friend lookup; any miss along the
            // way (empty externalId, no module, no friend) drops through to the base handler.
            if (!item.isLocalContactExists) {
                val externalContactId = item.externalId
                if (externalContactId.length > 0) {
                    val friend = BriaGraph.genbandContactModule?.getFriendContactByFriendKey(externalContactId)
                    if (friend != null) {
                        val contact = GenbandContactDataConversion.getFriendsContact(friend)
                        val contactId = contact.id
                        // Sized for the two extras put below.
                        val params = Bundle(2)
                        params.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                        params.putString("CONTACT_ID", contactId)
                        firePresenterEvent(CallLogListPresenter.Events.SHOW_CONTACT_DETAILS, params)
                        return
                    }
                }
            }
            super.onMenuViewContact(position)
        }
    }

    private fun isMeetMeConference(position: Int): Boolean {
        val item = getGroupItemAt(position)

        if (item != null) {
            val account = accounts.getAccount(item.accountId)
            // The comparison ignores case, so a number that differs from the configured meet-me
            // URI only in letter case still counts; an unknown account means the row is not a
            // conference.
            if (account != null && item.number.equals(account.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri), ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
