/*
 * Routes instant-messaging operations for the app's accounts to per-protocol back ends: SIP
 * messaging, XMPP one-to-one chat, XMPP group chat or persistent chat rooms, an SMS API client and
 * XMPP file transfer. Each send or conversation-start call resolves an Account from the
 * conversation, room or participant set, runs a canSendMessages gate that returns a numeric
 * SendMessageResult, and then dispatches on the chat type or the account type. As an accounts
 * observer, ChatApi attaches its back ends as SDK handlers when a SIP or XMPP channel registers.
 * It detaches them and clears their caches when the channel unregisters or fails, when the account
 * is disabled, or when the account is removed. The stackManager field must be set before
 * conversation-based sends and SMS conversations can proceed, destroy clears it, and
 * IChatApiObserver listeners live in a companion-level registry shared by all instances.
 */
package com.lanvino.common.controller.im

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.push.PushChatApi
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.sip.SipChatApi
import com.lanvino.common.controller.im.smsapi.SmsApi
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmpp.XmppChatApi
import com.lanvino.common.controller.im.xmppgroup.XmppGroupChatApi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.PushMessageDispatcher
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.SipInstantMessageApi
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppApiFileTransfer
import com.rendator.sdk.XmppApiMultiUserChat

import io.reactivex.Observable
import io.reactivex.Single

import java.util.concurrent.ScheduledExecutorService

/**
 * Every back end built here shares imExecutorService. The constructor registers this instance with
 * accounts, and destroy is where that registration is undone.
 */
class ChatApi(
        context: Context,
        private val settings: Settings,
        private val accounts: IAccounts,
        private val imExecutorService: ScheduledExecutorService,
        private val imData: IImData,
        private val isComposingSource: IsComposingSource) : IAccountsChangeObserver,
        IAccountsStateObserver, IChatApi {

    companion object {
        const val TAG = "ChatApi"

        /**
         * This registry lives in the companion object, so every ChatApi instance and every fire
         * call share one observer list. Observers are added through attachWeakObserver and removed
         * through detachObserver.
         */
        private val mObservers = SyncObservableDelegate<IChatApiObserver>()
        const val LOCAL_MESSAGE_SEPARATOR = "|"

        /** Inactively typed time for declaring user is in idle state  */
        const val COMPOSING_IDLE_INTERVAL = 15
        /** Time interval we send refresh is composing event  */
        const val COMPOSING_REFRESH_INTERVAL = 15

        const val PARTICIPANT_JOINED_EVENT_ID = "JOINED"
        const val PARTICIPANT_LEFT_EVENT_ID = "LEFT"
        const val PARTICIPANT_LOCAL_INVITED_EVENT_ID = "LOCAL_INVITED"
        const val PARTICIPANT_LOCAL_JOINED_EVENT_ID = "LOCAL_JOINED"
        const val PARTICIPANT_ADDED = "ADDED"

        /**
         * Sentinel id. canSendMessages rejects an ImConversationData or ChatRoom carrying it with
         * result code 1, while a null id passes that check.
         */
        const val INVALID_CONVERSATION_ID = -1L
    }

    /**
     * The SIP back end receives this ChatApi, and accountConnected also attaches it as the SDK
     * instant-message handler for SIP accounts.
     */
    private val sipChatApi = SipChatApi(this, settings, accounts, imData, imExecutorService, isComposingSource)
    private val pushChatApi = PushChatApi(PushMessageDispatcher.observable, imData, imExecutorService)
    private val fileTransferApi = FileTransferApi(context, settings, imExecutorService)
    private val xmppChatApi = XmppChatApi(imExecutorService, accounts, isComposingSource)
    /**
     * The group-chat back end receives this ChatApi. It acts as the multi-user chat handler only
     * while FeaturePersistentChatRooms is off.
     */
    private val xmppGroupChatApi = XmppGroupChatApi(this, imExecutorService, imData)
    /**
     * Exposed through IChatApi. When FeaturePersistentChatRooms is on, its chatHandler replaces
     * xmppGroupChatApi as the multi-user chat handler, and it answers the group capability and
     * service availability checks.
     */
    override val chatRoomApi: ChatRoomApi = ChatRoomApiImpl(this, imData.chatRepo, context, accounts, imExecutorService)

    private val mSmsApi = SmsApi(imData)


    /**
     * Set from outside after construction, and the setter is synchronized. While it is null, the
     * ImConversationData and ChatRoom gates return result code 1 and initSMSConversation returns
     * an empty ChatParserResult. destroy resets it to null.
     */
    var stackManager: SipStackManager? = null
        @Synchronized set

    /**
     * Subscribes to account membership changes and registration-channel changes, which drive
     * accountConnected and accountDisconnected. destroy detaches both.
     */
    init {
        accounts.attachChangeObserver(this)
        accounts.attachStateObserver(this)
    }

    /**
     * Fire-and-forget send addressed by participants. It resolves the account from the first
     * participant and returns silently if no account matches or the account is not Registered.
     * Branches are tried in this order: XMPP type, then any SmsApi account whatever the type, then
     * SMS or SIP, then group types. So an SmsApi account with type SIP goes to mSmsApi. The
     * one-to-one paths use only the first participant.
     */
    override fun sendMessage(participants: ParticipantsSet, message: String, type: ChatType, remoteKey: String) {
        if (participants.iterator().hasNext()) {
            val account = participants.getAccount(accounts)
            if (account != null) {
                if (account.state != ERegistrationState.Registered) {
                    Log.w(TAG, "Account not registered. State: ${account.state}")
                    return
                }
                val participant = participants.iterator().next()
                Log.d(TAG, "Conversation type: $type")
                if (type == ChatType.XMPP) {
                    val sdkAccount = account.sdkXmppAccount
                    if (sdkAccount != null) {
                        xmppChatApi.sendMessage(participant, account, sdkAccount, message)
                    } else {
                        Log.w(TAG, "SDK account unavailable")
                    }
                } else if (account.type == EAccountType.SmsApi) {
                    mSmsApi.sendMessage(participant, account, message)
                } else if (type == ChatType.SMS || type == ChatType.SIP) {
                    Log.d(TAG, "SIP chat")
                    val sdkAccount = account.sdkSipAccount
                    if (sdkAccount != null) {
                        sipChatApi.sendMessage(participant, account, sdkAccount, message, type)
                    } else {
                        Log.w(TAG, "SDK account unavailable")
                    }
                } else if (type == ChatType.GROUPCHAT_XMPP || type == ChatType.GROUPCHAT_COLLAB) {
                    // remoteKey is used only on this group path, and the group send receives the
                    // whole participant set rather than one participant.
                    xmppGroupChatApi.sendMessage(participants, remoteKey, message)
                }
            }
        } else {
            Log.e(TAG, "Send message Empty buddy list, buddy key is not provided.")
        }
    }

    /**
     * Sends within a stored conversation. After the canSendMessages gate, the numeric conversation
     * type selects the back end, and the recipient is the first buddy key parsed from the
     * participants string. It returns code 1 when the account or SDK account is missing and 7 for
     * an empty XMPP, SIP or SMS buddy key. It returns 0 after dispatch, including for a type that
     * matches no branch.
     */
    override fun sendMessage(imConversationData: ImConversationData, message: String): SendMessageResult {
        Log.d(TAG, "Sending message...")
        val sendMessageResult = canSendMessages(imConversationData)
        if (!sendMessageResult.isAbleToSent) {
            Log.w(TAG, "Cannot send message: " + sendMessageResult.getErrorMessage(BriaGraph.application))
            return sendMessageResult
        }
        val account = imConversationData.getAccount(accounts)
        if (account != null) {
            Log.d(TAG, "Conversation type: " + imConversationData.type)
            val conversationType = imConversationData.type
            if (conversationType == ChatType.XMPP.typeId) {
                Log.d(TAG, "XMPP")
                val sdkAccount = account.sdkXmppAccount
                if (sdkAccount == null) {
                    return SendMessageResult(1)
                }
                val buddyKey = BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants).iterator().next()
                if (TextUtils.isEmpty(buddyKey)) {
                    Log.w(TAG, "Message not sent. Buddy key is empty.")
                    return SendMessageResult(7)
                }
                xmppChatApi.sendMessage(Participant(buddyKey), account, sdkAccount, message)
            } else if (conversationType == ChatType.SIP.typeId || conversationType == ChatType.SMS.typeId) {
                Log.d(TAG, "IM or SMS")
                val sdkAccount = account.sdkSipAccount
                if (sdkAccount == null) {
                    return SendMessageResult(1)
                }
                val buddyKey = BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants).iterator().next()
                if (TextUtils.isEmpty(buddyKey)) {
                    Log.w(TAG, "Message not sent. Buddy key is empty.")
                    return SendMessageResult(7)
                }
                // The SIP back end is told SIP or SMS from the stored type id, so both
                // conversation kinds share one SIP transport.
                sipChatApi.sendMessage(Participant(buddyKey), account, sdkAccount, message, if (imConversationData.type == ChatType.SIP.typeId) ChatType.SIP else ChatType.SMS)
                Log.d(TAG, "Message sent.")
            } else if (conversationType == ChatType.GROUPCHAT_XMPP.typeId ||
                    conversationType == ChatType.GROUPCHAT_COLLAB.typeId) {
                xmppGroupChatApi.sendMessage(imConversationData, message)
            } else if (conversationType == ChatType.SMS_API.typeId) {
                // Unlike the XMPP and SIP branches, this SMS API path neither checks the buddy key
                // for emptiness nor requires an SDK account.
                val buddyKey = BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants).iterator().next()
                mSmsApi.sendMessage(Participant(buddyKey), account, message)

            }
            return SendMessageResult(0)
        }
        return SendMessageResult(1)
    }

    /**
     * Room-database variant. The buddy key is rebuilt from the account type, the account's
     * userAtDomain and chatData.remoteAddress instead of being read from stored participants. A
     * missing account or SDK account returns 1 and an empty key returns 7. Any dispatched type,
     * and any unhandled type such as the group types, returns 0.
     */
    override fun sendMessage(chatData: ChatData, message: String): SendMessageResult {
        Log.d(TAG, "Sending message...")
        val sendMessageResult = canSendMessages(chatData)
        if (!sendMessageResult.isAbleToSent) {
            Log.w(TAG, "Cannot send message: ${sendMessageResult.getErrorMessage(BriaGraph.application)}")
            return sendMessageResult
        }
        val account = accounts.getAccount(chatData.accountId)
        if (account != null) {
            val buddyKey = BuddyKeyUtils.getNewBuddyKey(account.type, account.userAtDomain, chatData.remoteAddress)
            Log.d(TAG, "Conversation type: ${chatData.type}")
            when (chatData.type) {
                ChatType.XMPP -> {
                    Log.d(TAG, "XMPP")
                    val sdkAccount = account.sdkXmppAccount
                    if (sdkAccount != null) {
                        if (TextUtils.isEmpty(buddyKey)) {
                            Log.w(TAG, "Message not sent. Buddy key is empty.")
                            return SendMessageResult(7)
                        }
                        xmppChatApi.sendMessage(Participant(buddyKey), account, sdkAccount, message)
                    } else {
                        return SendMessageResult(1)
                    }
                }
                ChatType.SIP, ChatType.SMS -> {
                    Log.d(TAG, "IM or SMS")
                    val sdkAccount = account.sdkSipAccount
                    if (sdkAccount != null) {
                        if (TextUtils.isEmpty(buddyKey)) {
                            Log.w(TAG, "Message not sent. Buddy key is empty.")
                            return SendMessageResult(7)
                        }
                        sipChatApi.sendMessage(Participant(buddyKey), account, sdkAccount, message, if (chatData.type == ChatType.SIP) ChatType.SIP else ChatType.SMS)
                        Log.d(TAG, "Message sent.")
                    } else {
                        return SendMessageResult(1)
                    }
                }
                ChatType.SMS_API -> mSmsApi.sendMessage(Participant(buddyKey), account, message)
                else -> {}
            }
            return SendMessageResult(0)
        }
        return SendMessageResult(1)
    }

    /**
     * Gate for ChatData. Feature settings are checked before the account, so a SIP chat with
     * ImPresence off returns 4 even when its account is missing. A missing or disabled account
     * gives 1. An enabled account that is not Registered gives 2 for SIP or XMPP and 3 for other
     * types. This overload checks neither stackManager nor per-account messaging settings.
     */
    private fun canSendMessages(chatData: ChatData): SendMessageResult {
        if (listOf(ChatType.SIP, ChatType.XMPP).contains(chatData.type) && !settings.getBool(ESetting.ImPresence)) {
            return SendMessageResult(4)
        } else if (listOf(ChatType.GROUPCHAT_SMS, ChatType.SMS).contains(chatData.type) && !settings.getBool(ESetting.Sms)) {
            return SendMessageResult(4)
        }
        val account = accounts.getAccount(chatData.accountId)
        if (account != null && account.isEnabled) {

            if (account.state != ERegistrationState.Registered) {
                Log.w(TAG, "Account not registered: ${account.stateString}")
                return if (listOf(ChatType.SIP, ChatType.XMPP).contains(chatData.type)) SendMessageResult(2)

                else SendMessageResult(3)

            }

            return SendMessageResult(0)
        } else {
            return SendMessageResult(1)
        }

    }

    /**
     * Chat-room send. After the gate, it looks the room's account up as an XMPP account, requires
     * its SDK XMPP account, and hands the message to chatRoomApi. It returns the gate's own
     * result, which has already passed isAbleToSent.
     */
    override fun sendMessage(chatRoom: ChatRoom, message: String): SendMessageResult {
        val sendMessageResult = canSendMessages(chatRoom)
        if (!sendMessageResult.isAbleToSent) {
            Log.w(TAG, "Unable to send message: $sendMessageResult")
            return sendMessageResult
        }
        val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(chatRoom.accountId, EAccountType.Xmpp))
        if (account == null) {
            Log.w(TAG, "Account not found.")
            return SendMessageResult(1)
        }
        if (account.sdkXmppAccount == null) {
            Log.w(TAG, "SDK Account not found.")
            return SendMessageResult(1)
        }
        Log.d(TAG, "Sending message.")

        chatRoomApi.sendMessage(chatRoom, message)
        return sendMessageResult
    }


    /**
     * Gate for stored conversations, checked in this order. Null or INVALID_CONVERSATION_ID gives
     * 1. A disabled IM or SMS feature gives 4. No stackManager gives 1. A missing or disabled
     * account gives 1. An unregistered account gives 2 for IM types and 3 otherwise. Failing
     * per-account settings give 3. Example: an SMS conversation on a registered SIP account, with
     * Sms on but the account's IsSMS off, ends at 3.
     */
    private fun canSendMessages(imConversationData: ImConversationData?): SendMessageResult {
        if (imConversationData == null || (imConversationData.id != null && imConversationData.id == INVALID_CONVERSATION_ID)) {
            return SendMessageResult(1)
        } else if (imConversationData.isImType && !settings.getBool(ESetting.ImPresence)) {
            return SendMessageResult(4)
        } else if (imConversationData.isSMSType && !settings.getBool(ESetting.Sms)) {
            return SendMessageResult(4)
        }

        if (stackManager == null) {
            return SendMessageResult(1)
        }

        val account = imConversationData.getAccount(accounts)

        if (account != null && account.isEnabled) {

            if (account.state != ERegistrationState.Registered) {
                Log.w(TAG, "Account not registered: ${account.stateString}")
                return if (imConversationData.isImType) SendMessageResult(2)
                else SendMessageResult(3)
            }

            // XMPP accounts are exempt from the IsIMPresence account setting. Other accounts need
            // it on for IM conversations, and any account needs IsSMS on for SMS conversations.
            return if ((imConversationData.isImType && account.type != EAccountType.Xmpp && !account.getBool(EAccountSetting.IsIMPresence)) ||
                    (imConversationData.isSMSType && !account.getBool(EAccountSetting.IsSMS))) {
                SendMessageResult(3)
            } else {
                SendMessageResult(0)
            }

        } else {
            return SendMessageResult(1)
        }
    }

    /**
     * Chat rooms need only the global ImPresence setting, a stack manager and an enabled account
     * resolved as XMPP. Any state other than Registered maps to 2.
     */
    private fun canSendMessages(chatRoom: ChatRoom?): SendMessageResult {
        if (chatRoom == null || (chatRoom.id != null && chatRoom.id == INVALID_CONVERSATION_ID)) {
            return SendMessageResult(1)
        } else if (!settings.getBool(ESetting.ImPresence)) {
            return SendMessageResult(4)
        }

        if (stackManager == null) {
            return SendMessageResult(1)
        }

        val account = chatRoom.getAccount(accounts)

        if (account != null && account.isEnabled) {
            return if (account.state != ERegistrationState.Registered) {
                SendMessageResult(2)
            } else {
                SendMessageResult(0)
            }

        } else {
            return SendMessageResult(1)
        }
    }

    /**
     * Looks up the stored conversation and delegates to the ImConversationData overload. An
     * unknown id yields code 2, unlike the code 1 that canSendMessages gives a null conversation.
     */
    override fun sendMessage(conversationId: Long, message: String): SendMessageResult {
        return imData.getConversationById(conversationId)?.let { sendMessage(it, message) }
                ?: SendMessageResult(2)
    }

    /**
     * Starts a conversation and returns the back end's ChatParserResult. One participant with a
     * non-blank remote address dispatches on its participant type, and any other
     * single-participant case returns an empty result. More than one participant starts an XMPP
     * group conversation but still returns an empty result, as does a set without a resolvable SDK
     * XMPP account.
     */
    override fun initImConversation(participants: ParticipantsSet): ChatParserResult {

        if (participants.size == 1) {
            val buddy = participants.iterator().next()
            if (buddy != null && !buddy.remoteAddress.isBlank()) {

                return when (buddy.type) {
                    Participant.EParticipantType.XMPP -> {
                        // The account is resolved twice: first from the participant set to reach
                        // its SDK XMPP account, then back from that SDK account through
                        // FROM_SDK_XMPP_ACCOUNT. If either lookup fails, the result is empty.
                        participants.getAccountFromParticipantSet(accounts)?.sdkXmppAccount
                                ?.let { sdkXmppAccount ->
                                    accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(sdkXmppAccount))
                                            ?.let {
                                                xmppChatApi.startNewConversation(Jid.fromString(buddy.remoteAddress), sdkXmppAccount, it)
                                            }
                                            ?: ChatParserResult()

                                } ?: ChatParserResult()
                    }
                    Participant.EParticipantType.SIP -> participants.getAccountFromParticipantSet(accounts)
                            ?.let { account ->
                                sipChatApi.startNewConversation(buddy.remoteAddress, account, ChatType.SIP)
                            } ?: ChatParserResult()
                    Participant.EParticipantType.SMSAPI -> participants.getAccountFromParticipantSet(accounts)
                            ?.let { account ->
                                mSmsApi.startNewConversation(buddy.remoteAddress, account, ChatType.SMS_API.typeId)
                            } ?: ChatParserResult()
                    else -> ChatParserResult()
                }

            }
            return ChatParserResult()
        } else if (participants.size > 1) {
            participants.getAccountFromParticipantSet(accounts)
                    ?.sdkXmppAccount
                    ?.let { sdkXmppAccount ->
                        xmppGroupChatApi.startNewConversation(participants, sdkXmppAccount)
                        // This is a non-local return from initImConversation inside let, so the
                        // group path ends here with an empty result.
                        return ChatParserResult()
                    }
        }
        return ChatParserResult()

    }

    /**
     * Resolves the first participant's account from its account field and the account type derived
     * from its buddy key, with the same filter as the public ParticipantsSet.getAccount extension.
     */
    private fun ParticipantsSet.getAccountFromParticipantSet(accounts: IAccounts): Account? {
        return this.iterator().next()?.let {
            accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(it.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(it.key)))
        }
    }


    /**
     * Starts an SMS conversation for the first participant only. The participant's own account is
     * used if it is Registered; otherwise accounts.primaryAccount is tried, and it must also be
     * Registered. Example: the participant's account is RegistrationFailed and the primary account
     * is Registered with type SmsApi, so the result is an SMS API conversation. A registered
     * primary account with only an SDK SIP account gives a SIP conversation typed SMS, and
     * anything else gives an empty result.
     */
    override fun initSMSConversation(buddyKeySet: ParticipantsSet): ChatParserResult {
        if (stackManager != null) {
            buddyKeySet.iterator().next().let { buddy ->
                // fall back to the primary account when the participant's account is not registered
                (accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(buddy.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(buddy.key)))
                        ?. takeIf { it.state == ERegistrationState.Registered }
                        ?:  accounts.primaryAccount)
                        ?. takeIf { it.state == ERegistrationState.Registered }
                        ?.let { account ->
                            return when {
                                account.type == EAccountType.SmsApi -> mSmsApi.startNewConversation(buddy.remoteAddress, account, ChatType.SMS_API.typeId)
                                account.sdkSipAccount != null -> sipChatApi.startNewConversation(buddy.remoteAddress, account, ChatType.SMS)
                                else -> ChatParserResult()
                            }
                        }
            }
        }
        return ChatParserResult()
    }

    /**
     * Runs on imExecutorService, so this call returns before the back end acts. Only XMPP and SIP
     * conversations are handled, and other types are dropped.
     */
    override fun setComposingMessage(conversationId: Long, type: ChatType, isTyping: Boolean) {
        imExecutorService.execute {
            when (type) {

                ChatType.XMPP -> xmppChatApi.setComposingMessage(conversationId, isTyping)
                ChatType.SIP -> sipChatApi.setComposingMessage(conversationId, isTyping)
                else -> {
                }
            }
        }
    }

    override fun attachObserver(observer: IChatApiObserver) {
        mObservers.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IChatApiObserver) {
        mObservers.detachObserver(observer)
    }

    /**
     * Delivery goes through the companion registry, so observers attached through any ChatApi
     * instance receive it.
     */
    private fun notifyObserver(action: INotificationAction<IChatApiObserver>) {
        mObservers.notifyObservers(action)
    }

    /**
     * Passes a room status change for remoteKey, with its active flag, to every attached observer.
     */
    fun fireOnRoomStatusChange(remoteKey: String, isActive: Boolean) {
        notifyObserver(INotificationAction { it.onRoomStatusChange(remoteKey, isActive) })
    }

    /**
     * Passes a failed delivery for the given conversation to every attached observer, together
     * with the back end's error code and message.
     */
    fun fireOnMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {
        notifyObserver(INotificationAction { it.onMessageDeliveryFailed(errorCode, errorMessage, conversationId) })
    }

    /**
     * Reverses the init registration and calls destroy on the XMPP, SIP and group-chat back ends.
     * Clearing stackManager afterwards makes conversation and room sends fail their gate with code
     * 1.
     */
    override fun destroy() {
        accounts.detachStateObserver(this)
        accounts.detachChangeObserver(this)
        xmppChatApi.destroy()
        sipChatApi.destroy()
        xmppGroupChatApi.destroy()
        stackManager = null
    }


    /**
     * Only SIP, Xmpp and XmppProxy channels matter. Registered attaches handlers. Unregistering,
     * RegistrationFailed, or any other state while the account's Enabled setting is off detaches
     * them. Other states on an enabled account change nothing.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        if (channel.channel == ERegistrationChannel.Sip || channel.channel == ERegistrationChannel.Xmpp || channel.channel == ERegistrationChannel.XmppProxy) {
            if (state.state == ERegistrationState.Registered) {
                accountConnected(account)
            } else if (state.state == ERegistrationState.Unregistering || state.state == ERegistrationState.RegistrationFailed || !account.getBool(EAccountSetting.Enabled)) {
                accountDisconnected(account)
            }
        }
    }

    /**
     * Overall registration state changes are ignored; handler wiring follows channel state only.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {
    }

    /**
     * A SIP account gets sipChatApi as its instant-message handler and has its accepted MIME types
     * set, including the is-composing XML type. An XMPP account first notifies chatRoomApi, then
     * attaches the one-to-one chat handler and one multi-user chat handler chosen by
     * FeaturePersistentChatRooms. It also attaches a file-transfer handler when isFtEnabledAccount
     * holds.
     */
    private fun accountConnected(account: Account) {
        if (account.type == EAccountType.Sip) {
            val sdkAccount = account.sdkSipAccount
            val pim = SipInstantMessageApi.get(sdkAccount)
            if (pim != null) {
                pim.addHandler(sipChatApi)
                pim.acceptMimeType(1)
                pim.acceptMimeType(2)
                pim.acceptMimeType("application/im-iscomposing+xml")
            }
        } else if (account.type == EAccountType.Xmpp) {
            val sdkAccount = account.sdkXmppAccount
            if (sdkAccount != null) {
                chatRoomApi.accountConnected(sdkAccount)
                val chat = XmppApiChat.get(sdkAccount)
                val multiUserChat = XmppApiMultiUserChat.get(sdkAccount)
                // Handlers are added only when absent, so repeated Registered notifications for
                // the same account leave a single copy of each.
                if (!chat.handlers.contains(xmppChatApi)) {
                    chat.addHandler(xmppChatApi)
                }
                if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
                    if (!multiUserChat.handlers.contains(chatRoomApi.chatHandler)) {
                        multiUserChat.addHandler(chatRoomApi.chatHandler)
                    }
                } else {
                    if (!multiUserChat.handlers.contains(xmppGroupChatApi)) {
                        multiUserChat.addHandler(xmppGroupChatApi)
                    }
                }
                if (isFtEnabledAccount(account)) {
                    val transfer = XmppApiFileTransfer.get(sdkAccount)
                    if (transfer != null && !transfer.handlers.contains(fileTransferApi)) {
                        transfer.addHandler(fileTransferApi)
                    }
                }
            }
        }
    }

    /**
     * Mirror of accountConnected. For SIP it detaches the instant-message handler. For XMPP it
     * notifies chatRoomApi, clears the per-account caches of the group, chat, file-transfer and
     * chat-room back ends, and removes the chat, multi-user chat and file-transfer handlers. The
     * multi-user handler removed is chosen by the current FeaturePersistentChatRooms value.
     */
    private fun accountDisconnected(account: Account) {
        if (account.type == EAccountType.Sip) {
            val sdkAccount = account.sdkSipAccount
            if (sdkAccount != null) {
                val pim = SipInstantMessageApi.get(sdkAccount)
                if (pim != null) {
                    pim.removeHandler(sipChatApi)
                }
            }
        } else if (account.type == EAccountType.Xmpp) {
            val sdkAccount = account.sdkXmppAccount
            if (sdkAccount != null) {
                chatRoomApi.accountDisconnected(sdkAccount)
                xmppGroupChatApi.clearCacheForAccount(sdkAccount)
                xmppChatApi.clearCacheForAccount(sdkAccount)
                fileTransferApi.clearCacheForAccount(account)
                chatRoomApi.clearCacheForAccount(sdkAccount)
                val chat = XmppApiChat.get(sdkAccount)
                if (chat != null) {
                    chat.removeHandler(xmppChatApi)
                }
                val multiUserChat = XmppApiMultiUserChat.get(sdkAccount)
                if (multiUserChat != null) {
                    if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
                        multiUserChat.removeHandler(chatRoomApi.chatHandler)
                    } else {
                        multiUserChat.removeHandler(xmppGroupChatApi)
                    }
                }
                if (isFtEnabledAccount(account)) {
                    val transfer = XmppApiFileTransfer.get(sdkAccount)
                    if (transfer != null && transfer.handlers.contains(fileTransferApi)) {
                        transfer.removeHandler(fileTransferApi)
                    }
                }
            }
        }
    }

    /**
     * Only removals matter here: each removed account is torn down as if it had disconnected.
     * Added or modified accounts wait for a channel state change.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo) {
        for (account in changes.removedAccounts) {
            accountDisconnected(account)
        }
    }

    /**
     * Checks only the FeaturePersistentChatRooms flag, whereas chatRoomsEnabled also requires
     * ImPresence and PersistentChatRoomsEnabled.
     */
    override fun isGroupChatCapable(buddyKey: String): Boolean {
        if (settings.getBool(ESetting.FeaturePersistentChatRooms))
            return chatRoomApi.isGroupChatCapable(buddyKey)
        else
            return xmppGroupChatApi.isGroupChatCapable(buddyKey)
    }

    /**
     * With persistent chat rooms off, every domain is reported as available.
     */
    override fun isServiceAvailable(userAtDomain: String): Boolean {
        if (settings.getBool(ESetting.FeaturePersistentChatRooms))
            return chatRoomApi.isServiceAvailable(userAtDomain)
        else
            return true
    }

    /**
     * Only XMPP group conversations are checked with the group back end. Unknown ids and all other
     * conversations are reported active.
     */
    override fun isActive(conversationId: Long): Boolean {
        imData.getConversationById(conversationId)?.let {
            if (it.isGroupChat && it.isGroupXMPPChat) {
                return xmppGroupChatApi.isGroupChatActive(conversationId)
            }
        }
        return true
    }

    /**
     * Conversations that are not XMPP group chats are ignored.
     */
    override fun addParticipants(conversation: ImConversationData, participantsSet: ParticipantsSet) {
        if (conversation.isGroupXMPPChat) {
            xmppGroupChatApi.addParticipants(conversation.id, participantsSet)
        }
    }

    /**
     * Any group conversation, not only an XMPP one, is checked through xmppGroupChatApi.
     * One-to-one conversations count as active.
     */
    override fun isParticipantActive(imConversationData: ImConversationData, participant: Participant) =
            if(imConversationData.isGroupChat)
                xmppGroupChatApi.isParticipantActive(imConversationData.id, participant)
            else
                true

    /**
     * File transfer is wired only when the global feature is on and the account does not use push
     * notifications. Connect and disconnect each read these values at call time.
     */
    private fun isFtEnabledAccount(account: Account): Boolean {
        return settings.getBool(ESetting.FeatureFileTransfer) && !account.getBool(EAccountSetting.UsePushNotifications)
    }

    /**
     * Joins a collaboration room and returns a Single<Long> from the chosen back end. Without an
     * SDK XMPP account it returns an error Single. Otherwise chatRoomsEnabled picks chatRoomApi,
     * which gets the room id parsed as a Jid, or xmppGroupChatApi, which gets the raw string.
     * Example: ImPresence and FeaturePersistentChatRooms on but PersistentChatRoomsEnabled off
     * routes to xmppGroupChatApi.
     */
    override fun initCollabChat(roomId: String, userName: String, password: String, account: Account): Single<Long> {
        if (account.sdkXmppAccount == null) {
            Log.w(TAG, "initCollabChat: xmppAccount = null, no registered xmpp account")
            return Single.error { Exception("initCollabChat: xmppAccount = null, no registered xmpp account") }
        }
        return if (chatRoomsEnabled())
            chatRoomApi.initCollabChat(Jid.fromString(roomId), userName, password, account.sdkXmppAccount!!)
        else {
            xmppGroupChatApi.initCollabChat(roomId, userName, password, account.sdkXmppAccount!!)
        }
    }

    /**
     * Routed to xmppGroupChatApi without consulting chatRoomsEnabled.
     */
    override fun leaveGroupChat(roomId: String) {
        xmppGroupChatApi.leaveGroupChat(roomId)
    }

    /**
     * Emits false when the conversation id is unknown. Unlike sendFiles, it does not check account
     * registration before handing off to fileTransferApi.
     */
    override fun sendImages(selectedImages: Array<String>, conversationId: Long): Observable<Boolean> {
        return imData.getConversationById(conversationId)?.let {
            fileTransferApi.sendImagesAsSingleTransfer(selectedImages, it)
        } ?: Observable.just(false)
    }

    /**
     * Emits false unless the conversation exists and its account is Registered and has an SDK XMPP
     * account. The account is looked up once for each check.
     */
    override fun sendFiles(selectedFiles: Array<String>, conversationId: Long): Observable<Boolean> =
            imData.getConversationById(conversationId)?.let {
                if (it.getAccount(accounts)?.state == ERegistrationState.Registered) {
                    it.getAccount(accounts)?.sdkXmppAccount
                            ?.let { _ ->
                                fileTransferApi.sendFilesAsSingleTransfer(selectedFiles, it)
                            } ?: Observable.just(false)
                } else Observable.just(false)
            } ?: Observable.just(false)

    /**
     * These five delegate directly to fileTransferApi for the given MessageListItemData.
     */
    override fun incomingFileIsNotImage(message: MessageListItemData) = fileTransferApi.incomingFileIsNotImage(message)
    override fun incomingFileIsImage(message: MessageListItemData) = fileTransferApi.incomingFileIsImage(message)
    override fun retryTransfer(message: MessageListItemData) = fileTransferApi.retryTransfer(message)
    override fun acceptMessage(message: MessageListItemData) = fileTransferApi.acceptMessage(message)
    override fun rejectMessage(message: MessageListItemData) = fileTransferApi.rejectMessage(message)


    /**
     * Delegates to chatRoomApi without checking chatRoomsEnabled.
     */
    override fun updateRoomList(downloadDetails: Boolean) {
        chatRoomApi.updateRoomList(downloadDetails)
    }

    /**
     * True only when the ImPresence, FeaturePersistentChatRooms and PersistentChatRoomsEnabled
     * settings are all on.
     */
    override fun chatRoomsEnabled(): Boolean {
        return settings.getBool(ESetting.ImPresence) &&
                settings.getBool(ESetting.FeaturePersistentChatRooms) &&
                settings.getBool(ESetting.PersistentChatRoomsEnabled)
    }
}

/**
 * Resolves the account by the conversation's accountId together with the account type mapped from
 * the stored conversation type through ImpsUtils.
 */
fun ImConversationData.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(this.accountId, ImpsUtils.getAccountTypeFromConversationType(this.type)))
}

/**
 * Chat rooms are looked up as XMPP accounts only.
 */
fun ChatRoom.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(this.accountId, EAccountType.Xmpp))
}

/**
 * Uses the first participant only, taking the account type from that participant's buddy key.
 */
fun ParticipantsSet.getAccount(accCtrl: IAccounts): Account? {
    // Get account for first participant
    val firstParticipant: Participant? = iterator().next()
    return firstParticipant?.let {
        accCtrl.getAccount(
            AccountsFilter.USER_AT_DOMAIN(
                it.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(
                    it.key
                )
            )
        )
    }
}
