/*
 * Records one outgoing message part in the chat repository. The chat is fetched or created through
 * putChat with an empty display name, and the part is stored unread with status 1 and with the
 * send time and external id the caller passed in.
 */
package com.lanvino.common.controller.im.sip

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import java.util.Date

class SipChatApiSendMessageRunnable(private val sipChatApi: SipChatApi, private val account: Account, private val remoteAddress : String,
                                    private val type: ChatType, private val messagePart: String,
                                    private val date: Date,
                                    private val extId : String) : Runnable{

    override fun run() {
        // putChat waits on the repository, so conv.id comes from an existing or newly inserted
        // chat before the message is built.
        val conv = sipChatApi.putChat(account.identifier, remoteAddress, "", type)

        val data = Message(chatId = conv.id,
                chatType = type,
                status = 1,
                text = messagePart,
                creationTime = date.time,
                modificationTime = date.time,
                readState = MessageReadState.UNREAD_NOT_SWIPED,
                remoteAddress = remoteAddress,
                externalId = extId)

        sipChatApi.imData.chatRepo.addMessages(listOf(data))
    }
}
