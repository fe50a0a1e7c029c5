/*
 * Stores a pending message as failed when the SDK reports that sending it failed, using status 6
 * and the current time as its id.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.rendator.sdk.pb.Xmppmultiuserchat
import java.util.Date

class SendMessageFailureRunnable(
        private val handler: ChatRoomMultiUserChatHandler,
        private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageFailureEvent
) : Runnable {
    override fun run() {
        Log.d(handler.chatRoomApiImpl.TAG, "onSendMessageFailure")
        // Looked up by the id sendMessage stored; an event with an unknown id is ignored.
        val message = handler.chatRoomApiImpl.tempMessages.get(evt.message)
        if (message != null) {
            // No server id exists for a failed send, so the current time in milliseconds becomes
            // the stored externalId.
            message.externalId = Date().time.toString()
            message.status = 6
            handler.chatRoomApiImpl.chatRepo.addMessage(message)
        }
    }

}
