/*
 * Stores one incoming chat message through the chat repository, creating the chat first if none
 * exists for this remote address, conversation type and account. Every repository call uses
 * blockingGet, so run blocks its calling thread until each step finishes. The new chat's id is
 * stored back on the chat object so that the message can point to it. Before saving, the message
 * is compared with the repository's last added message, and a duplicate is dropped instead of
 * saved.
 */
package com.lanvino.common.controller.im.push

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import java.util.Date

internal class ParseMessageRunnable(
    private val conversationType: ChatType,
    private val account: Account,
    private val date: Date,
    private val content: String,
    private val extId: String,
    private val api: PushChatApi,
    private val isXmppPushMessage: Boolean,
    private val bundle: Bundle,
    private val to: String?,
    private val remoteAddress: String,
    private val contentType: String?,
    private val displayName: String
) :
    Runnable {

    override fun run() {
        // The lookup key combines remote address, conversation type and account identifier, so the
        // same address gets a separate chat for each type and each account.
        var chat = api.imData.chatRepo
            .getChatByRemoteAddressAndType(remoteAddress, conversationType, account.identifier)
            .blockingGet()

        if (chat == null) {
            chat = ChatData(
                type = conversationType,
                modificationTime = date.time,
                displayName = displayName,
                accountId = account.identifier,
                participants = hashSetOf(Jid.fromString(remoteAddress))
            )

            // The id returned by addChat replaces the new chat's id so that the message built
            // below gets the stored chat's id.
            chat.id =
                api.imData.chatRepo.addChat(chat).blockingGet()
        }

        val message = Message(
            chatId = chat.id,
            status = 10,
            creationTime = date.time,
            modificationTime = date.time,
            text = content,
            externalId = extId,
            remoteAddress = remoteAddress,
            xmppThreadIdValid = bundle.getString("threadId", "")
        )

        // Only the single most recently added message is checked, so a repeat that arrives after
        // some other message is still stored.
        if (ImHelper.isDuplicate(
                message,
                api.imData.chatRepo.lastAddedMessage
            )
        ) {
            Log.d(api.TAG, "Skipping duplicate message ")
            return
        }

        api.imData.chatRepo.addMessages(listOf(message))
    }
}
