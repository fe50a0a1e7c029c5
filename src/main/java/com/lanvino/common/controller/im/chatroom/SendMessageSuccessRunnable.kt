/*
 * Stores a pending message once the SDK confirms it was sent, taking the server's message id and
 * setting status 2.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.rendator.sdk.pb.Xmppmultiuserchat

class SendMessageSuccessRunnable(
        private val handler: ChatRoomMultiUserChatHandler,
        private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageSuccessEvent
) : Runnable {
    override fun run() {
        Log.d(handler.chatRoomApiImpl.TAG, "onSendMessageSuccess " + evt.messageId)
        val callbackMessageId = evt.messageId
        val message = handler.chatRoomApiImpl.tempMessages.get(evt.message)
        if (message != null) {
            // The server id becomes the stored externalId and is also added to
            // alreadySavedMessages.
            message.externalId = callbackMessageId
            message.status = 2
            handler.chatRoomApiImpl.alreadySavedMessages.add(callbackMessageId)
            handler.chatRoomApiImpl.chatRepo.addMessage(message)
        }
    }

}
