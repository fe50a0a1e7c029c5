/*
 * Declares the factory and lookup calls that gather what joining a conference needs from the app:
 * SIP identity, display name, capabilities, application id and the XMPP account. createConference
 * turns a parsed link into a conference, and createCollabAccount turns that conference into the
 * account that joins it. createSubscriptionRequest then fills in the request for that account's
 * id.
 */
package com.lanvino.common.controller.collaboration.rx.api

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference

/**
 * Builds what joining a conference needs from the app's settings and accounts: the conference,
 * the collaboration account, the subscription request and the direct SIP account.
 */
interface ConferenceEntityManager {
    fun createSubscriptionRequest(accountId: Int, bridgeSip: String?, subscriptionCode: String, pinCode: String, participantType: Int): SubscriptionRequest
    fun createConference(linkInfo: LinkInfo?): SimpleVccsConference
    fun createCollabAccount(conference: SimpleVccsConference?): SimpleVccsAccount
    fun findPrimaryAccount(): Account?
    fun getXmppChatAccount(): Account?
    fun getXmppUserName(): String
    fun getDisplayName(): String
    fun getCapabilities(): Int
    fun getSipAddress(): String
    fun getSipUsername(): String
    fun getAtSipDomain(): String
    fun getAppId(context: Context): String
    /**
     * Its nullable Int matches the type of SimpleVccsAccount's direct account id.
     */
    fun createDirectSipAccount(directSipProvisioningJson: String): Int?
    fun removeSipAccount(accId: Int)
}
