/*
 * Assembles what a collaboration (VCCS) session needs from the app's settings and accounts:
 * subscription requests, conference descriptions, collaboration account credentials, and a
 * temporary SIP account built from a direct provisioning JSON. The subscription request reads its
 * app id, SIP address and capability mask from helper methods in this class, and those helpers
 * resolve the primary account through findPrimaryAccount. Conference and account creation merge
 * values from a link or conference with the provisioned VCCS settings, and reuse the provisioned
 * login only when the group names match. No state is cached, so every call reads settings and
 * accounts again.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EEncryptAudio
import com.lanvino.common.controller.settings.branding.ESipTransportType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Utils
import com.rendator.sdk.SipAccountApi
import com.rendator.sdk.SipConversationApi
import com.rendator.sdk.SipPhone
import com.rendator.sdk.pb.Account.AccountSettings
import com.rendator.sdk.pb.Conversation.ConversationSettings

class ConferenceEntityManagerImpl(private val context: Context,
                                  private val settings: Settings,
                                  private val accountsCtrl: IAccounts,
                                  private val sipAccountApi: SipAccountApi,
                                  private val sipPhone: SipPhone) : ConferenceEntityManager {

    /**
     * Each identity field comes from the helpers below. The first null, the literal 2 and the
     * trailing null are passed unchanged on every request.
     */
    override fun createSubscriptionRequest(accountId: Int, bridgeSip: String?, subscriptionCode: String, pinCode: String, participantType: Int): SubscriptionRequest {
        val appId = getAppId(context)
        val sipAddress = getSipAddress()
        val capabilities = getCapabilities()
        return SubscriptionRequest(accountId, null, capabilities, appId, pinCode, bridgeSip, subscriptionCode, sipAddress,
                participantType, 2, null)
    }

    /**
     * With no link, the conference comes entirely from provisioned settings. With a link, the URL,
     * server, port, group and code come from the link, and provisioned credentials are kept only
     * for the provisioned group. For example, provisioned group "A" and link group "B" give an
     * empty username and password.
     */
    override fun createConference(linkInfo: LinkInfo?): SimpleVccsConference {
        val originProvGroup = settings.getStr(ESetting.VccsGroup)
        val originProvLogin = settings.getStr(ESetting.ProvisioningUsername)
        val originProvPass = settings.getStr(ESetting.ProvisioningPassword)
        val originProvUrl = settings.getStr(ESetting.VccsUrl)
        // Conference built purely from the provisioned VCCS settings
        val createDefaultConference = {
            SimpleVccsConference.builder()
                    .setWebSocketURL(originProvUrl)
                    .setGroupName(originProvGroup)
                    .setUsername(originProvLogin)
                    .setPassword(originProvPass)
                    .build()
        }
        val conference: SimpleVccsConference
        if(linkInfo == null) {
            conference = createDefaultConference()
        } else {
            // A link to a different group must not reuse the provisioned login, so user and
            // password are blanked in that case.
            val useOriginLogin = (linkInfo.groupName == originProvGroup)
            val user =  if(useOriginLogin) originProvLogin else ""
            val pass = if(useOriginLogin) originProvPass else ""
            // If the builder returns null, the elvis operator falls back to the settings-only
            // conference.
            conference = SimpleVccsConference.builder()
                                .setWebSocketURL(linkInfo.webSocketUrl)
                                .setOriginalURL(linkInfo.original)
                                .setServerName(linkInfo.serverName)
                                .setPortNumber(linkInfo.portNumber)
                                .setGroupName(linkInfo.groupName)
                                .setSubscriptionCode(linkInfo.conferenceCode)
                                .setUsername(user)
                                .setPassword(pass).build()
                        ?: createDefaultConference()
        }
        return conference
    }

    /**
     * Each blank or missing conference field falls back to its provisioned counterpart. A null
     * conference therefore yields an account made entirely from provisioned group, login, password
     * and URL.
     */
    override fun createCollabAccount(conference: SimpleVccsConference?): SimpleVccsAccount {
        val originProvGroup = settings.getStr(ESetting.VccsGroup)
        val originProvLogin = settings.getStr(ESetting.ProvisioningUsername)
        val originProvPass = settings.getStr(ESetting.ProvisioningPassword)
        val originProvUrl = settings.getStr(ESetting.VccsUrl)

        val displayName = getDisplayName()
        val xmppName = getXmppUserName()
        val groupName = conference?.groupName ?: ""
        val user = conference?.username ?: ""
        val pass = conference?.password ?: ""
        val url = conference?.webSocketURL ?: ""

        // A blank group counts as the provisioned group, so useOriginLogin is true. For example,
        // conference group "" resolves to provisioned "A", and "A" == "A". A conference group "B"
        // makes it false.
        val useOriginLogin = groupName.ifBlank { originProvGroup } == originProvGroup

        // When the group differs, the username is forced to "" but the password is kept as the
        // conference supplied it. When the group matches, blank user and password fall back to the
        // provisioned values.
        return SimpleVccsAccount(
                groupName.ifBlank { originProvGroup},
                if(useOriginLogin) user.ifBlank { originProvLogin } else "",
                if(useOriginLogin) pass.ifBlank { originProvPass } else pass,
                displayName,
                xmppName,
                url.ifBlank { originProvUrl })
    }

    /**
     * Prefers the controller's primary account and otherwise takes the first SIP account. The
     * result is null when neither exists, and every SIP-related getter below then falls back to
     * "".
     */
    override fun findPrimaryAccount(): Account? {
        val primaryAccount = accountsCtrl.primaryAccount
        if(primaryAccount != null) {
            return primaryAccount
        } else {
            return accountsCtrl.getAccounts(AccountsFilter.SIP).firstOrNull()
        }
    }

    override fun getXmppChatAccount(): Account? {
        // The safe call also covers a null list from the controller, returning null as it does for
        // an empty list.
        return accountsCtrl.getAccounts(AccountsFilter.ENABLED_XMPP)?.firstOrNull()
    }

    override fun getXmppUserName(): String {
        // Builds "user@domain" from the first enabled XMPP account, or "" when there is none.
        return getXmppChatAccount()?.run { getStr(EAccountSetting.UserName) + "@" + getStr(EAccountSetting.Domain) } ?: ""
    }

    override fun getDisplayName(): String {
        // A blank or missing display name is replaced by the SIP username, so a primary account
        // with display name "  " and user "alice" yields "alice".
        return findPrimaryAccount()?.run { getStr(EAccountSetting.DisplayName)?: "" }?.let { if(it.trim().isEmpty()) getSipUsername() else it } ?: ""
    }

    // Capability bit flags: 19 basic, 4 video, 8 screen share
    override fun getCapabilities(): Int = (
            if(settings.getBool(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled))
                19 or 4
            else
                19
    ) or if(settings.getBool(ESetting.ScreenshareEnabled)) 8 else 0


    /**
     * Username and domain each look up the primary account separately. With no account both parts
     * are "", so the result is "".
     */
    override fun getSipAddress(): String {
        return getSipUsername() + getAtSipDomain()
    }

    override fun getSipUsername(): String {
        return findPrimaryAccount()?.getStr(EAccountSetting.UserName) ?: ""
    }

    override fun getAtSipDomain(): String {
        return findPrimaryAccount()?.run { "@" + getStr(EAccountSetting.Domain) } ?: ""
    }

    /**
     * The lint suppression relies on the explicit READ_PHONE_STATE check in the same method.
     * getHashedDeviceId runs only after that check grants access.
     */
    @SuppressLint("MissingPermission")
    override fun getAppId(context: Context): String {
        // Without the permission, the id is a fixed prefix plus the system serial number.
        return if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            Utils.System.getHashedDeviceId(context)
        } else {
            "device_id_permission_not_granted_${Utils.System.getSystemSerialNumber()}"
        }
    }

    /**
     * Returns the new account's id. It returns null when the JSON decodes to no account settings
     * or when the accounts controller reports an error. Only the first decoded account is used.
     */
    override fun createDirectSipAccount(directSipProvisioningJson: String): Int? {
        val accounts = mutableListOf<AccountSettings>()
        sipAccountApi.decodeProvisioningResponse(directSipProvisioningJson, accounts)
        val sipAccount = accounts.firstOrNull() ?: return null

        // Starts from the generic SIP template so that settings not set below keep their generic
        // defaults.
        val template = AccountTemplate(
                "Direct VCCS Template",
                settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip))

        // The SDK transport value is mapped into the app's enum, which is then used both for the
        // template and for the TLS check below.
        val sipTransport = ESipTransportType.mapFromSdkValue(sipAccount.sipTransportType)

        template.set(EAccountSetting.AccountName, "Collab SIP")
        template.set(EAccountSetting.AllowIncomingCalls, false)
        template.set(EAccountSetting.UserName, sipAccount.username)
        template.set(EAccountSetting.Domain, sipAccount.domain)
        template.set(EAccountSetting.Password, sipAccount.password)
        template.set(EAccountSetting.SipTransport, sipTransport)
        template.set(EAccountSetting.OutProxy, sipAccount.outboundProxy)
        template.set(EAccountSetting.AlwaysRouteViaOutboundProxy, true)

        // The required certificate public keys are stored only when the provisioning lists at
        // least one.
        val keys: Array<String> = sipAccount.requiredCertPublicKeys
        if (keys.isNotEmpty()) {
            template.set(EAccountSetting.CertPublicKeysRequired, keys.toList())
        }
        // A TLS transport also forces audio encryption to Always. Other transports leave the
        // template's encryption setting unchanged.
        if(sipTransport == ESipTransportType.TLS) {
            template.set(EAccountSetting.EncryptAudio, EEncryptAudio.Always)
        }

        template.set(EAccountSetting.UsePushNotifications, false)
        template.set(EAccountSetting.AutoSpeakerOn, true)

        // A conversation API is created on a new SDK account built from the decoded settings. The
        // same JSON is then decoded a second time to extract conversation (NAT traversal)
        // settings.
        val api: SipConversationApi = SipConversationApi.get(SipAccountApi.get(sipPhone).newAccount(sipAccount))
        val conversationSettings = mutableListOf<ConversationSettings>()
        api.decodeProvisioningResponse(directSipProvisioningJson, conversationSettings)
        // Only the first conversation settings entry is applied. Modes other than 2, 3 and 4
        // enable no traversal flags, but the server, DNS SRV flag and TURN credentials are still
        // copied.
        conversationSettings.firstOrNull()?.let {
            when(it.natTraversalMode) {
                // STUN
                2 -> {
                    template.set(EAccountSetting.UseStunWifi, true)
                    template.set(EAccountSetting.UseStunMobile, true)
                }
                // TURN
                3 -> {
                    template.set(EAccountSetting.UseTurnWifi, true)
                    template.set(EAccountSetting.UseTurnMobile, true)
                }
                // ICE
                4 -> {
                    template.set(EAccountSetting.UseIceWifi, true)
                    template.set(EAccountSetting.UseIceMobile, true)
                }
                else -> {}
            }
            // Server source 1 means the NAT traversal server is found via DNS SRV
            template.set(EAccountSetting.UseDnsSrv, it.natTraversalServerSource == 1)
            template.set(EAccountSetting.StunTurnSrv, it.natTraversalServer)
            template.set(EAccountSetting.TurnSrvUsername, it.turnUsername)
            template.set(EAccountSetting.TurnSrvPassword, it.turnPassword)
        }

        // The template is registered as a temporary account. Success is judged only by a null
        // error in the result.
        val result = accountsCtrl.createTemporaryAccount(template)

        return if(result.error == null) {
            result.account.id
        } else {
            null
        }
    }

    /**
     * An unknown id is ignored because getAccount returns null, so no delete is attempted.
     */
    override fun removeSipAccount(accId: Int) {
        accountsCtrl.getAccount(accId)?.let {
            accountsCtrl.deleteAccount(it)
        }
    }

    companion object {
        const val DEFAULT_URL_PORT = 8990
    }

}
