/*
 * Turns a Bundle of chat-launch extras into an Observable of ChatParserResult, choosing one route
 * by which key is present. Keys are tried in a fixed priority: collaboration jid, then
 * conversation id, then chat room id, then buddy ids or SMS numbers, so a bundle holding several
 * keys follows only the first match. Repository and ChatApi work is wrapped in
 * Observable.fromCallable and runs only on subscription, while bad or empty input yields an
 * immediate result with every field null. For SMS, one remote address is built from the first
 * number and combined with the account's user@domain into a buddy key before ChatApi starts the
 * conversation.
 */
package com.lanvino.common.uireusable.datatypes

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.isSMS
import com.lanvino.common.controller.im.v2.ChatModule
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import io.reactivex.Observable

class ChatInitializer(
        val imData: IImData,
        val chatApi: ChatApi,
        val accounts: IAccounts
) {
    val TAG = "ChatInitializer"

    /**
     * Example: a bundle holding both CHAT_ROOM and BUDDY_IDS is resolved only as a chat room
     * lookup, because CHAT_ROOM is tested first.
     */
    fun parse(bundle: Bundle): Observable<ChatParserResult> {
        if (isValid(bundle)) {
            when {
                bundle.containsKey("CHAT_JID") ->
                    return prepareCollabChat(bundle)
                bundle.containsKey("CONVERSATION_ID") ->
                    return prepareConversationById(bundle)
                bundle.containsKey("CHAT_ROOM") ->
                    return prepareChatRoomById(bundle)
                bundle.containsKey("BUDDY_IDS") ||
                        bundle.containsKey("RAW_SMS_NUMBERS") ||
                        bundle.containsKey("SMS_NUMBERS") ->
                    return prepareConversationByParticipants(bundle)
            }
        }
        // Reached only when isValid fails, since every valid bundle holds one of the keys the
        // branches above test.
        Log.e(TAG, "bundle not valid: $bundle")
        // All fields are null, so the result's parsed is false.
        return Observable.just<ChatParserResult>(ChatParserResult(null, null, null))
    }

    private fun prepareChatRoomById(bundle: Bundle): Observable<ChatParserResult> {
        return Observable.fromCallable {
            val chatRoomId = bundle.getLong("CHAT_ROOM", -1).toLong()
            // The lookup runs on subscription; a missing room still emits a result, just with
            // chatRoom null.
            val chatRoom = imData.chatRepo.getChatRoom(chatRoomId)
            ChatParserResult(chatRoom, null, null)
        }
    }

    private fun prepareConversationById(bundle: Bundle): Observable<ChatParserResult> {
        return Observable.fromCallable {
            val imConversationId = bundle.getLong("CONVERSATION_ID")
            val imConversationData = imData.getConversationById(imConversationId)
            ChatParserResult(null, imConversationData, null)
        }
    }

    private fun prepareCollabChat(bundle: Bundle): Observable<ChatParserResult> {

        return Observable.fromCallable {
            var chatRoom: ChatRoom? = null
            val jid = bundle.getString("CHAT_JID")
            val username = bundle.getString("CHAT_USERNAME")
            val password = bundle.getString("CHAT_PASSWORD")
            // Uses the global BriaGraph accounts rather than the constructor's accounts, which
            // this local shadows, and only the first active XMPP account is passed on.
            val accounts = BriaGraph.accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)
            // Without an active XMPP account or any of jid, username and password, nothing is
            // logged and the result is unparsed.
            if (!accounts.isEmpty() && jid != null && username != null && password != null) {
                // blockingGet holds the subscribing thread until ChatApi returns the room id; -1
                // is treated as an already started conversation.
                val chatRoomId = chatApi.initCollabChat(jid, username, password, accounts[0]).blockingGet()
                if (chatRoomId != -1L) {
                    // The room is read back only when chat rooms are enabled, otherwise chatRoom
                    // stays null.
                    if (chatApi.chatRoomsEnabled()) {
                        imData.chatRepo.getChatRoom(chatRoomId)?.let {
                            chatRoom = it
                        }
                    } else {
                        Log.e(TAG, "unxpected Chat Room is Disabled")
                    }
                } else {
                    Log.e(TAG, "initializeConversation: Conversation already started!")
                }
            }
            ChatParserResult(chatRoom, null, null)
        }
    }

    private fun prepareConversationByParticipants(bundle: Bundle): Observable<ChatParserResult> {
        // CONVERSATION_TYPE defaults to XMPP, so a bundle with only SMS_NUMBERS and no type takes
        // the IM branch, finds no BUDDY_IDS and returns an empty result.
        val chatType = ChatModule.typeFromInt(bundle.getInt("CONVERSATION_TYPE", ChatType.XMPP.typeId))
        if (chatType === ChatType.XMPP || chatType === ChatType.GROUPCHAT_XMPP || chatType === ChatType.SIP) {
            val buddyIds = bundle.getStringArrayList("BUDDY_IDS")
            if (buddyIds != null) {
                val dest = ParticipantsSet()
                for (buddyId in buddyIds) {
                    // Each buddy id becomes one participant of the IM chat.
                    dest.add(Participant(buddyId))
                }
                return prepareImChatByParticipants(chatType, dest)
            }
        } else if (chatType.isSMS()) {
            val participantSet = ParticipantsSet()
            // Unlike the ChatApi calls, key extraction runs right away at call time, not on
            // subscription.
            val participantKey = extractSMSParticipantKey(bundle, chatType)
            if (participantKey != null) {
                participantSet.add(Participant(participantKey))
            }
            // A null key leaves the set empty, which makes prepareSMSConversation return an
            // unparsed result.
            return prepareSMSConversation(participantSet, chatType)
        }
        return Observable.just(ChatParserResult())
    }

    private fun prepareImChatByParticipants(chatType: ChatType?, participantSet: ParticipantsSet): Observable<ChatParserResult> {
        return when {
            // An empty set short-circuits; otherwise ChatApi's result is emitted as is once
            // subscribed.
            participantSet.isEmpty() -> Observable.just<ChatParserResult>(ChatParserResult())
            else -> Observable.fromCallable { chatApi.initImConversation(participantSet) }
        }
    }

    private fun prepareSMSConversation(participantSet: ParticipantsSet, chatType: ChatType?): Observable<ChatParserResult> {
        // Same pattern as the IM case: empty set gives an unparsed result, else the SMS
        // conversation starts on subscription.
        return if (participantSet.isEmpty()) {
            Observable.just(ChatParserResult())
        } else Observable.fromCallable {
            chatApi.initSMSConversation(participantSet)
        }
    }

    /**
     * RAW_SMS_NUMBERS takes precedence over SMS_NUMBERS and only the first number is used.
     * Example: SMS_NUMBERS ["1234"], a non-SMS_API type and account domain "d" give "1234@d",
     * which becomes a Sip buddy key.
     */
    private fun extractSMSParticipantKey(bundle: Bundle, chatType: ChatType): String? {
        var remoteAddress = ""
        val nickname = bundle.getString("KEY_ACCOUNT")
        // Raw phone numbers need this account for sanitizing, while plain SMS_NUMBERS strings are
        // used without it.
        val account = accounts.getAccountByNickname(nickname)
        if (bundle.containsKey("RAW_SMS_NUMBERS")) {
            val phoneNumberList = bundle.getParcelableArrayList<PhoneNumber>("RAW_SMS_NUMBERS")
            if (phoneNumberList != null && !phoneNumberList.isEmpty() && account != null) {
                remoteAddress = ImpsUtils.getSanitizedSMSNumber(phoneNumberList[0], account)
            } else {
                // Missing or empty raw numbers, or no account, are reported and abort with null.
                CrashInDebug.with(TAG, "phoneNumberList is " + phoneNumberList + " account is " + if (account != null) account.userAtDomain else null)
                return null
            }
        } else if (bundle.containsKey("SMS_NUMBERS")) {
            val smsNumbers = bundle.getStringArrayList("SMS_NUMBERS")
            if (smsNumbers != null && !smsNumbers.isEmpty()) {
                remoteAddress = smsNumbers[0]
            } else {
                CrashInDebug.with(TAG, "smsNumbers is $smsNumbers")
                return null
            }
        }
        // Also catches a sanitized number that came back empty.
        if (remoteAddress.isEmpty()) {
            CrashInDebug.with(TAG, "remoteAddress is $remoteAddress")
            return null
        }
        // An address that already holds "@", or any SMS_API address, keeps its form; other
        // addresses get the account's domain appended.
        if (chatType !== ChatType.SMS_API && !remoteAddress.contains("@")) {
            val domain = account?.getData()?.getSettingValue(EAccountSetting.Domain)
            remoteAddress = String.format("%s@%s", remoteAddress, domain)
        }
        // The key type is SmsApi only for SMS_API, otherwise Sip, and the owner part is null when
        // no account was found.
        return BuddyKeyUtils.getNewBuddyKey(if (chatType === ChatType.SMS_API) EAccountType.SmsApi else EAccountType.Sip,
                if (account != null) ImpsUtils.getUserAtDomainForAccount(account) else null, remoteAddress)
    }

    /**
     * A null bundle, or one with none of the six recognized keys, is invalid; parse relies on this
     * check before branching.
     */
    fun isValid(bundle: Bundle?): Boolean {
        return bundle != null && (bundle.containsKey("BUDDY_IDS") || bundle.containsKey("CONVERSATION_ID")
                || bundle.containsKey("CHAT_ROOM")
                || bundle.containsKey("SMS_NUMBERS")
                || bundle.containsKey("CHAT_JID")
                || bundle.containsKey("RAW_SMS_NUMBERS"))
    }
}
