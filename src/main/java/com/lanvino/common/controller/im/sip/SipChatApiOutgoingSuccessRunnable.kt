/*
 * Sets the message with the given external id to status 2 in the chat repository, or does nothing
 * if no such message exists.
 */
package com.lanvino.common.controller.im.sip

class SipChatApiOutgoingSuccessRunnable(private val extId: String, private val sipChatApi: SipChatApi) : Runnable {
    override fun run() {
        val message = sipChatApi.imData.chatRepo.getMessageByExternalId(extId)
        if (message != null) {
            message.status = 2
            sipChatApi.imData.chatRepo.updateMessages(listOf(message))
        }
    }
}
