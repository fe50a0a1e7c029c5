/*
 * Sends the local typing state for a chat stored in the repository. The chat is loaded by id, its
 * account is resolved from the chat's account id, and the composing notice goes to the first
 * participant. Typing true sends ChatApi's refresh and idle intervals, false sends zeros.
 */
package com.lanvino.common.controller.im.sip

import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.util.SipAddressUtils
import com.rendator.sdk.SipInstantMessageApi

class SipChatApiSetComposingRunnable(private val sipChatApi: SipChatApi, private val conversationId: Long, private val isTyping: Boolean) : Runnable {
    override fun run() {
        // Blocks until the repository answers. A missing chat or SDK account sends nothing.
        val chat = sipChatApi.imData.chatRepo.getChatById(conversationId).blockingGet()
        if (chat == null) {
            return
        }
        val account = sipChatApi.mAccounts.getAccount(chat.accountId)
        account?.sdkSipAccount?.let {
            val sipMessageApi = SipInstantMessageApi.get(it)
            // With no participants the recipient is an empty string, which is still passed through
            // sipify and sent.
            val recipient = chat.participants.firstOrNull()?.userAtDomain ?: ""
            sipMessageApi.sendComposingMessage(SipAddressUtils.sipify(recipient), 1, if (isTyping) ChatApi.COMPOSING_REFRESH_INTERVAL else 0, if (isTyping) ChatApi.COMPOSING_IDLE_INTERVAL else 0)
        }
    }
}
