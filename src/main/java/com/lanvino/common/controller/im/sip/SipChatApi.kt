/*
 * Bridges SIP SDK instant-message callbacks to the app's conversation and message store. Incoming
 * messages are filtered by MIME type and account settings, classified as SIP or SMS, tied to a
 * conversation found or created by putConversation, and stored unless they repeat the last added
 * message. sendMessage records each sent part under its SDK message object in mOutgoingMessages.
 * The later success or failure callback uses that map to find the stored message by external id
 * and update its status. Composing notices flow both ways: received ones reach isComposingSource
 * through the executor, and setComposingMessage sends the local state.
 */
package com.lanvino.common.controller.im.sip

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.addConversationAndAwait
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.ChatType.SIP
import com.lanvino.common.controller.im.roomdb.entities.ChatType.SMS
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.dumpToString
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.rendator.sdk.SipAccount
import com.rendator.sdk.SipInstantMessage
import com.rendator.sdk.SipInstantMessageApi
import com.rendator.sdk.handler.SipInstantMessageHandler
import com.rendator.sdk.pb.Im
import java.util.Date
import java.util.concurrent.Executor

/**
 * mChatApi, mAccounts and imData are internal so the runnables in this package can reach the
 * store, the account lookup and the delivery-failure notifier through this object.
 */
class SipChatApi(internal val mChatApi: ChatApi,
                 private val mSettingsCtrl: ISettingsReader<ESetting>,
                 internal val mAccounts: IAccounts,
                 internal val imData: IImData,
                 private val executor: Executor,
                private val isComposingSource: IsComposingSource) : SipInstantMessageHandler {

    companion object{
        internal val TAG = SipChatApi::class.java.simpleName
    }

    /**
     * Maps each sent SDK message to the external id stored with it. sendMessage adds one entry per
     * part, and the success or failure callback removes it, so an entry still here means no result
     * has arrived for that part.
     */
    private val mOutgoingMessages = HashMap<SipInstantMessage, String>()
    private val mSipCache = HashMap<String, String>()

    /**
     * IM counts as enabled only when both the global ImPresence setting and the account's own
     * IsIMPresence flag are on.
     */
    private fun isImPresenceEnabled(acc: Account): Boolean {
       return  mSettingsCtrl.getBool(ESetting.ImPresence) && acc.getBool(EAccountSetting.IsIMPresence)
    }

    /**
     * SMS needs both the global Sms setting and the account's IsSMS flag.
     */
    private fun isSmsEnabled(acc: Account): Boolean {
        return  mSettingsCtrl.getBool(ESetting.Sms) && acc.getBool(EAccountSetting.IsSMS)
    }

    override fun onIncomingInstantMessageEvent(im: SipInstantMessage, evt: Im.ImEvents.IncomingInstantMessageEvent) {
        Log.i(TAG, "onIncomingInstantMessageEvent " + evt.getMessageType())

        // Only plain text and HTML bodies are handled. Any other MIME type is dropped before the
        // message is accepted or stored.
        if (evt.mimeType != "text/plain" && evt.mimeType != "text/html")
            return

        // Finds the app account behind the SDK account the message arrived on. Without it no key
        // can be built, so the event is dropped.
        val acc = mAccounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(im.api.account)) ?: run {
            Log.e(TAG, "onIncomingInstantMessageEvent error, account is null!")
            return
        }

        // An account with both IM and SMS off ignores the message entirely and never accepts it.
        if (!isImPresenceEnabled(acc) && !isSmsEnabled(acc)) {
            return
        }

        val chatType = resolveChatType(evt.getMessageType(), acc, evt.nonStandardHeaders)
        val rAdress = parseRemoteAddress(evt.from.address, acc)
        // The external id comes from the SDK message and is stored with the message.
        val extId = ImpsUtils.getSipMsgUniqueId(im)

        // Accepted before the conversation lookup and the duplicate check, so a message that is
        // later skipped as a duplicate has still been accepted.
        im.acceptIncoming()

        val convData = putConversation(acc, rAdress, evt.from.displayName, chatType.typeId)
        // Built separately from the conversation so the message can still be filed under this key
        // when no conversation id was obtained.
        val convKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, acc.userAtDomain, rAdress)

        val message = ImHelper.processIncomingMessage(evt.content, evt.mimeType)
        val now = Date()
        val messageData = InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(convData?.getId() ?: -1L)
                .setRemoteAddress(rAdress)
                .setStatus(10)
                .setMessage(message)
                .setExternalId(extId)
                .setTime(now.time)
                .setModTime(now.time)
                .createInstantMessageData()
        // Only the most recently added message is compared, so a repeat of an older message is
        // stored again.
        if (ImHelper.isDuplicate(messageData, imData.lastAddedMessage)) {
            Log.d(TAG, "Skipping duplicate message")
            return
        }
        // When the conversation id equals INVALID_CONVERSATION_ID, the buddy key is passed along
        // with the message; otherwise the id alone is used.
        if (messageData.conversationId == ImConversationData.INVALID_CONVERSATION_ID) imData.addMessage(messageData, convKey) else imData.addMessage(messageData)
    }

    /**
     * Turns the SDK From address into the form used in buddy keys. After unSipify it either
     * replaces an IP with the account's domain, when the feature setting tested here is on, or
     * removes extra text and then the port from the domain.
     */
    private fun parseRemoteAddress(rawAddress : String, account: Account) : String
    {
        val sipRemovedAddress : String = SipAddressUtils.unSipify(rawAddress)

        return if (mSettingsCtrl.getBool(ESetting.FeatureGenband)) {
            FriendUtils.replaceIpWithDomain(sipRemovedAddress, account)
        }else{
            ImpsUtils.removePortFromDomain(ImpsUtils.removeExtraStrFromAddress(sipRemovedAddress))
        }
    }

    /**
     * Checks run in this order: SMS off forces SIP, then IM off forces SMS. With both on, an
     * X-SMS-To header (found by case-insensitive substring match) means SMS; otherwise the SDK
     * message type decides, and unknown types count as SIP. Example: both on, no such header,
     * msgType "MMS" gives SMS.
     */
    fun resolveChatType(msgType: String, account: Account, nonStandardHeaders: List<com.rendator.sdk.pb.Account.SipHeader>): ChatType {
        Log.d(TAG, "msgType: $msgType headers: ${nonStandardHeaders.dumpToString()}")
        return if (!isSmsEnabled(account)) SIP
        else if (!isImPresenceEnabled(account)) SMS
        else if (nonStandardHeaders.find{ it.header.contains("X-SMS-To", true) } != null) {
            SMS
        }
        else when(msgType){
            "IM" -> SIP
            "SMS", "MMS" -> SMS
            else -> SIP
        }
    }

    /**
     * Updates the store directly on the callback thread. The map entry is removed even when the
     * stored message can no longer be found, so a second callback for the same SDK message only
     * logs.
     */
    override fun onOutgoingInstantMessageSuccessEvent(im: SipInstantMessage, evt: Im.ImEvents.OutgoingInstantMessageSuccessEvent) {
            Log.i(TAG, "onOutgoingInstantMessageSuccessEvent" + evt.signalingResponseText)

        if (mOutgoingMessages.containsKey(im)) {
            val extId = mOutgoingMessages[im]
            if (extId != null) {
                val message = imData.getMessageByExternalId(extId)
                if (message != null) {
                    message.status = 2
                    imData.updateMessage(message)
                }
            }
            mOutgoingMessages.remove(im)
        } else {
            Log.e(TAG, "outgoing message is not in outgoing messages! ")
        }
    }

    /**
     * Same lookup as the success path, but listeners are first told the SIP status code and reason
     * for the message's conversation. Then status 3 is stored, with the status code as the error.
     */
    override fun onOutgoingInstantMessageFailureEvent(im: SipInstantMessage, evt: Im.ImEvents.OutgoingInstantMessageFailureEvent) {
        Log.i(TAG, "onOutgoingInstantMessageFailureEvent code: " + evt.signalingStatusCode + " text: " + evt.signalingResponseText)

        if (mOutgoingMessages.containsKey(im)) {
            val extId = mOutgoingMessages[im]
            if (extId != null) {
                val message = imData.getMessageByExternalId(extId)
                if (message != null) {
                    mChatApi.fireOnMessageDeliveryFailed(evt.signalingStatusCode, evt.signalingResponseText, message.conversationId!!)
                    message.status = 3
                    message.error = evt.signalingStatusCode
                    imData.updateMessage(message)
                }
            }
            mOutgoingMessages.remove(im)
        } else {
            Log.e(TAG, "outgoing message is not in outgoing messages! " + evt.signalingResponseText)
        }
    }

    override fun onIsComposingMessageEvent(im: SipInstantMessage, evt: Im.ImEvents.IsComposingMessageEvent) {
        // Runs on the executor, so the account and conversation lookups happen off the SDK
        // callback thread and after this method has returned.
        executor.execute {
            Log.d(TAG, "Composing: " + evt.isComposingMessageState)
            val acc = mAccounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(im.api.account))
            if(acc == null) {
                Log.w(TAG, "Account not found: ${im.api.account.handle()}")
                return@execute
            }
            val userAtDomain = ImpsUtils.getUserAtDomainForAccount(acc)
            // Only IM-enabled accounts show typing, and only SIP-type conversations are looked up,
            // so composing from a remote that has just an SMS conversation has no effect.
            if (isImPresenceEnabled(acc)) {
                val user = evt.from.address
                val remoteKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, userAtDomain, ImpsUtils.cleanupUri(user))

                // state 2 means the remote side is composing
                imData.getConversationByRemoteKeyAndType(remoteKey, SIP.typeId)?.getId()?.let {
                    isComposingSource.setIsComposing(it, evt.isComposingMessageState == 2)
                }
            }
        }
    }

    override fun onIsComposingMessageSuccessEvent(sipInstantMessage: SipInstantMessage, event: Im.ImEvents.IsComposingMessageSuccessEvent) {
        Log.d(TAG, "onIsComposingMessageSuccessEvent: ${sipInstantMessage.handle()}")
    }

    override fun onIsComposingMessageFailureEvent(sipInstantMessage: SipInstantMessage, event: Im.ImEvents.IsComposingMessageFailureEvent) {
        Log.d(TAG, "onIsComposingMessageFailureEvent: ${sipInstantMessage.handle()}")
    }

    /**
     * Chat-repository counterpart of putConversation, used by the runnables. It returns the chat
     * that matches address, type and account id, or inserts a new one whose only participant is
     * the remote address and takes its id from the insert. Both repository calls block the calling
     * thread.
     */
    internal fun putChat(account : String, remoteAddress: String, displayName: String, type : ChatType) : ChatData {
        return imData.chatRepo.getChatByRemoteAddressAndType(remoteAddress, type, account).blockingGet()
                ?: ChatData(participants = hashSetOf(Jid.fromString(remoteAddress)), displayName = displayName, type = type, accountId = account, modificationTime = Date().time).apply {
                    this.id = imData.chatRepo.addChat(this).blockingGet()
                }
    }

    /**
     * Finds or creates the conversation keyed by the account's user@domain and the remote address
     * for this type id. A new one takes its display name from a known buddy first, then the passed
     * name, then an empty string, and uses the key as both participants and remote key. The result
     * is nullable, and callers then fall back to id -1. A null remoteAddress throws at the key
     * step.
     */
    private fun putConversation(account: Account, remoteAddress: String?, displayName : String?, type: Int): ImConversationData? {

        val userAtDomain = account.userAtDomain
        val convKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, userAtDomain, remoteAddress!!)
        val buddy = BriaGraph.buddies.getBuddyByNewKey(convKey)
        var convData = imData.getConversationByRemoteKeyAndType(convKey, type)
        if (convData == null) {
            val convBuilder = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(userAtDomain)
                    .setDisplayName(buddy?.displayName ?: displayName ?: "")
                    .setModTime(Date().time)
                    .setType(type)
                    .setParticipants(convKey)
                    .setRemoteKey(convKey)

            convData = imData.addConversationAndAwait(convBuilder.createImConversationData()!!) { it.type == type && it.remoteKey == convKey }
        }
        return convData
    }

    /**
     * Sends one SDK message per part. Each part is stored with status 1 and its SDK-derived
     * external id and is registered in mOutgoingMessages for the result callbacks. A null
     * SipAccount or a missing SDK API stops before anything is sent.
     */
    fun sendMessage(participant: Participant, account: Account, sipAccount: SipAccount?, message: String, type: ChatType) {
        if (sipAccount == null) {
            Log.e(TAG, "Unexpected case - SipAccount is null")
            return
        }
        val api = SipInstantMessageApi.get(sipAccount)
        if (api == null) {
            Log.e(TAG, "Unexpected case - Instant message API is null")
            return
        }

        var parts = arrayOf(message)

        // SMS on accounts with SplitSMS on are cut by SdkStringCutter into pieces no larger than
        // 160. Each piece is sent and stored as its own message.
        if (type == SMS && account.getBool(EAccountSetting.SplitSMS)) {
            parts = SdkStringCutter.splitWithMaxSize(message, 160).toTypedArray()
        }

        // Only the split can make this empty; an unsplit message always gives exactly one part,
        // even when that part is an empty string.
        if (parts.isEmpty()) {
            Log.e(TAG, "Unexpected case - nothing to send.")
            return
        }

        for (messagePart in parts) {
            // Tags the SDK message with the same "SMS" or "IM" strings that resolveChatType maps
            // on incoming messages.
            val baseText = if (type == SMS) "SMS" else "IM"

            val msg = api.sendMessage(SipAddressUtils.sipify(BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.key)!!), messagePart, 1, baseText)

            var to = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.key)
            // A bare user name gets the SIP account's domain added for the stored remote address,
            // so "user" becomes "user@domain". The address sent to the SDK is left as it was.
            if (!to!!.contains("@")) {
                val settings = sipAccount.settings
                to += "@" + settings.domain
            }
            val extId = ImpsUtils.getSipMsgUniqueId(msg)
            mOutgoingMessages[msg] = extId

            val date = Date()
            // Looked up for each part: the first part creates the conversation if it is missing,
            // and later parts find it.
            val conv = putConversation(account, BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.key), "", type.typeId)
            val data = InstantMessageData.InstantMessageDataBuilder()
                    .setMessage(messagePart)
                    .setConversationId(conv?.getId() ?: -1L)
                    .setStatus(1)
                    .setTime(date.time)
                    .setModTime(date.time)
                    .setRemoteAddress(to)
                    .setExternalId(extId)
                    .createInstantMessageData()

            // As with incoming messages, an invalid conversation id sends the participant key
            // along with the message.
            if (data.conversationId == ImConversationData.INVALID_CONVERSATION_ID) imData.addMessage(data, participant.key) else imData.addMessage(data)
        }
        Log.d(TAG, "Message sent.")
    }

    /**
     * Passes an empty display name, so a new conversation is named after a known buddy or left
     * with an empty name.
     */
    fun startNewConversation(imAdress: String, account: Account, type: ChatType) : ChatParserResult
            = ChatParserResult(imConversationData = putConversation(account, imAdress, "", type.typeId))


    /**
     * Sends the local typing state for a stored conversation. The account is found by splitting
     * the conversation's user@domain into user and domain, and the recipient comes from its
     * participants key. Typing true sends ChatApi's refresh and idle intervals, false sends zeros.
     * A missing conversation, account, SDK account or recipient sends nothing.
     */
    fun setComposingMessage(conversationId: Long, isTyping: Boolean) {
        val conv = imData.getConversationById(conversationId) ?: return

        val user = ImpsUtils.removeDomainFromAddress(conv.accountId)
        val domain = ImpsUtils.getDomainFromAddress(conv.accountId)
        val account: Account? = mAccounts.getAccount(AccountsFilter.USER_AND_DOMAIN(user, domain, EAccountType.Sip))
        val acc = account?.sdkSipAccount ?: return
        val sipMessageApi = SipInstantMessageApi.get(acc)
        val recepient = BuddyKeyUtils.getImAdressFromNewBuddyKey(conv.participants)
        if(recepient != null)
            sipMessageApi.sendComposingMessage(SipAddressUtils.sipify(recepient), 1, if(isTyping) ChatApi.COMPOSING_REFRESH_INTERVAL else 0, if(isTyping) ChatApi.COMPOSING_IDLE_INTERVAL else 0)
    }

    fun destroy() {
        mSipCache.clear()
    }
}
