/*
 * Stores outgoing SMS API messages in the local IM data store, and creates a conversation for the
 * recipient first when none exists. sendMessage forwards to sendMessageStorio, which looks up the
 * conversation by the participant's key, calls storeConversation when it is missing, then builds
 * an InstantMessageData and hands it to IImData.addMessage. storeConversation turns the remote
 * address into user@domain form, derives a buddy key for the SmsApi account type, and reuses an
 * existing conversation of the requested type before adding a new one. startNewConversation
 * exposes that same lookup-or-create step.
 */
package com.lanvino.common.controller.im.smsapi

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.addConversationAndAwait
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.v2.ChatModule
import com.lanvino.common.controller.im.v2.ChatParticipant
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import java.util.Date
import java.util.UUID

class SmsApi(private val mImData: IImData) {

    private val imData: IImData
        get() = mImData

    fun sendMessage(participant: Participant, smsApiAccount: Account, message: String) {
        sendMessageStorio(participant, smsApiAccount, message)
    }


    fun sendMessageStorio(participant: Participant, smsApiAccount: Account, message: String) {

        val buddyKey = participant.key
        // A null result here decides two things: whether storeConversation runs, and which
        // conversation id the message gets.
        val conversationData = imData.getConversationByParticipants(buddyKey)
        if (conversationData == null) {
            // The !! below throws if the buddy key yields no IM address.
            val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.key)
            // The stored conversation is not used here; the message is added by participant key instead
            storeConversation(smsApiAccount, imAddress!!, ChatType.SMS_API.typeId)
        }
        val date = Date()
        val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.key)
        // Each call gets a fresh random UUID, so sending the same text twice stores two separate
        // messages.
        val externalId = UUID.randomUUID().toString()

        val imData = InstantMessageData.InstantMessageDataBuilder()
                .setMessage(message)
                .setConversationId(if (conversationData != null) conversationData.id else -1L)
                .setStatus(1)
                .setTime(date.time)
                .setModTime(date.time)
                .setRemoteAddress(imAddress)
                .setExternalId(externalId)
                .setStatus(2)
                .createInstantMessageData()
        // A message carrying INVALID_CONVERSATION_ID is added together with the participant key;
        // one with a real conversation id is added by that id alone.
        if (imData.conversationId!= null && imData.conversationId == ImConversationData.INVALID_CONVERSATION_ID){
            this.imData.addMessage(imData, participant.key)
        }else{
            this.imData.addMessage(imData)
        }

        Log.d(TAG, "Message added.")
    }

    /**
     * Returns the conversation found for the derived remote key and type, or the one added through
     * addConversationAndAwait, whose predicate matches the same type and key.
     */
    private fun storeConversation(account: Account, remoteAddress: String, type: Int): ImConversationData? {
        val accountId = account.userAtDomain
        var remote = remoteAddress
        // A bare address gets the account's Domain setting appended after "@"; an address that
        // already contains "@" is kept as is.
        if (!remote.contains("@")) {
            remote += "@" + account.getStr(EAccountSetting.Domain)
        }
        val remoteKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.SmsApi, accountId, remote)
        var data: ImConversationData? = imData.getConversationByRemoteKeyAndType(remoteKey, type)
        if (data == null) {
            val conversationData = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(accountId)
                    .setModTime(Date().time)
                    .setType(type)
                    .setParticipants(remoteKey)
                    .setRemoteKey(remoteKey)
                    .setDisplayName(remote).createImConversationData()
                    ?: throw NullPointerException()
            data = imData.addConversationAndAwait(conversationData) { i -> i.type == type && i.remoteKey == remoteKey }
        }
        return data
    }

    /**
     * Finds the participant's chat of type SMS_API or inserts a new ChatData and takes its id from
     * the insert. Both repository calls block the calling thread.
     */
    private fun storeConversationRoom(account: Account, remoteAddress: String, type: Int): ChatData? {
        var remote = remoteAddress
        if (!remote.contains("@")) {
            remote += "@" + account.getStr(EAccountSetting.Domain)
        }
        val chatParticipant = ChatParticipant(Jid.fromString(remoteAddress), account.identifier)
        val data: ChatData? = (imData.chatRepo.getChatByParticipant(chatParticipant).blockingGet() as Iterable<ChatData>)
                .firstOrNull { i -> i.type == ChatType.SMS_API }
        if (data == null) {
            val chatData = ChatData(
                    type = ChatModule.typeFromInt(type),
                    modificationTime = Date().time,
                    participants = hashSetOf(Jid.fromString(remoteAddress)),
                    accountId = account.identifier
            )

            val newId = imData.chatRepo.addChat(chatData).blockingGet()
            chatData.id = newId
            return chatData
        }
        return data


    }

    companion object {
        private val TAG = "SmsApi"
    }

    /**
     * use this function only for SMS Api Accounts
     */
    fun startNewConversation(imAdress: String, account: Account, type: Int): ChatParserResult {
        // Only the conversation slot of the result is filled, and it is null if storeConversation
        // returns null.
        return ChatParserResult(null, storeConversation(account, imAdress, type), null)
    }

}
