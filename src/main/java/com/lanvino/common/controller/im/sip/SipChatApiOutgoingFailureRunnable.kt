/*
 * Marks a message as failed by its external id in the chat repository. Listeners first get the SIP
 * status code and reason for its chat, then status 3 and the code as the error are saved. A
 * message that is not found is ignored.
 */
package com.lanvino.common.controller.im.sip

import com.rendator.sdk.pb.Im

class SipChatApiOutgoingFailureRunnable(private val extId: String, private val sipChatApi: SipChatApi, private val evt: Im.ImEvents.OutgoingInstantMessageFailureEvent) : Runnable {
    override fun run() {
        val message = sipChatApi.imData.chatRepo.getMessageByExternalId(extId)
        if (message != null) {
            sipChatApi.mChatApi.fireOnMessageDeliveryFailed(evt.signalingStatusCode, evt.signalingResponseText, message.chatId)
            message.status = 3
            message.error = evt.signalingStatusCode
            sipChatApi.imData.chatRepo.updateMessages(listOf(message))
        }
    }
}
