/*
 * Stores one incoming SIP message in the chat repository. The chat is fetched or created through
 * SipChatApi.putChat, an unread Message with status 10 and the caller's external id is built, and
 * it is added unless it duplicates the repository's last added message. Account, chat type,
 * address and external id come already resolved from the constructor.
 */
package com.lanvino.common.controller.im.sip

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.util.Log
import com.rendator.sdk.pb.Im
import java.util.Date

class SipChatApiIncomingRunnable(private val sipChatApi: SipChatApi, private val evt: Im.ImEvents.IncomingInstantMessageEvent, private val account: Account,
                                 private val remoteAddress: String, private val sessionType: ChatType, private val extId: String) : Runnable {
    override fun run() {
        val message = ImHelper.processIncomingMessage(evt.content, evt.mimeType)
        val now = Date().time
        // putChat blocks on the repository until the chat exists, so chatId refers to an existing
        // or newly inserted chat.
        val chatId = sipChatApi.putChat(account.identifier, remoteAddress, evt.from.displayName, sessionType).id

        val messageData = Message(chatId = chatId, chatType = sessionType, status = 10, creationTime = now, modificationTime = now,
                text = message, externalId = extId, readState = MessageReadState.UNREAD_NOT_SWIPED, remoteAddress = remoteAddress)
        // Only the last added message is compared, so only back-to-back repeats are skipped.
        if (ImHelper.isDuplicate(messageData, sipChatApi.imData.chatRepo.lastAddedMessage)) {
            Log.d(SipChatApi.TAG, "Skipping duplicate message")
            return
        }
        sipChatApi.imData.chatRepo.addMessages(listOf(messageData))
    }
}
