/*
 * Turns the SDK's XmppChat callbacks into XmppChatHandlerEvent objects and pushes them into one
 * PublishSubject, which outside code reads as sourceOfEvents. Each forwarding callback reads
 * fields from the protobuf event, maps numeric status codes to booleans, parses address strings
 * with Jid.fromString and emits the result on the caller's thread. Some callbacks, such as
 * validation results, notify successes and errors, only log and emit nothing. No state is kept
 * besides the subject.
 */
package com.lanvino.common.controller.im.v2

import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.*
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppChat
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.pb.Xmppchat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class XmppChatHandlerImpl : XmppChatHandler {

    /**
     * A PublishSubject keeps no backlog, so events emitted before someone subscribes are lost to
     * that subscriber.
     */
    private val subject: PublishSubject<XmppChatHandlerEvent> = PublishSubject.create()

    /**
     * Exposed with the Observable type so callers subscribe rather than push; each read returns
     * the same subject.
     */
    val sourceOfEvents: Observable<XmppChatHandlerEvent> get() {
        return subject
    }

    override fun onNewChat(xmppChat: XmppChat, newChatEvent: Xmppchat.XmppChatEvents.NewChatEvent) {
        Log.d(TAG, "onNewChat: ${newChatEvent.remote}")
        val jid = Jid.fromString(newChatEvent.remote)
        emit(NewChat(xmppChat, jid))
    }

    override fun onMessageDisplayed(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.MessageDisplayedEvent) {
        Log.d(TAG, "onMessageDisplayed: ")
        // display status 1 means the message was displayed
        val isDisplayed = evt.messageDisplayStatus == 1
        val messageId = evt.message
        val from = Jid.fromString(evt.from)
        emit(MessageDisplayed(xmppChat, isDisplayed, messageId, from))
    }

    /**
     * Any state other than 2 is reported as not composing.
     */
    override fun onIsComposingMessage(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.IsComposingMessageEvent) {
        // state 2 means the remote side is composing
        val isComposing = evt.state == 2
        emit(IsComposing(xmppChat, isComposing))
    }

    override fun onMessageDelivered(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.MessageDeliveredEvent) {
        Log.d(TAG, "onMessageDelivered: status" + evt.messageDeliveryStatus + " Hendle id: " + evt.message)
        val messageHandleId = evt.message
        val from = Jid.fromString(evt.from)
        // delivery status 1 means the message was delivered
        val isDelivered = evt.messageDeliveryStatus == 1
        emit(MessageDelivered(xmppChat, messageHandleId, from, isDelivered))
    }

    /**
     * Only logged; subscribers never see validation results.
     */
    override fun onValidateChatHandleResult(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.ValidateChatHandleResultEvent) {
        Log.d(TAG, "onValidateChatHandleResult: ")
    }

    override fun onChatEnded(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.ChatEndedEvent) {
        Log.d(TAG, "ChatEnded " + evt.xmppChatHandle)
        var reason: XmppChatEndedReason? = null
        // Linear search of the enum by id; the first constant whose id matches wins.
        for (endReason in XmppChatEndedReason.values()) {
            if (endReason.id == evt.endReason) {
                reason = endReason
                break
            }
        }
        //fall back to a default value when the end reason is not recognised
        if(reason == null) reason = XmppChatEndedReason.UNKNOWN
        // Calls the subject directly, which has the same effect as emit.
        subject.onNext(ChatEnded(xmppChat, reason))
    }

    /**
     * Only logged; no event reaches subscribers.
     */
    override fun onNotifyMessageDisplayedSuccess(xmppChat: XmppChat,
                                                 evt: Xmppchat.XmppChatEvents.NotifyMessageDisplayedSuccessEvent?) {
        Log.d(TAG, "onNotifyMessageDisplayedSuccess: ")

    }

    override fun onNewMessage(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.NewMessageEvent) {
        //seconds * = 1000 to convert to milliseconds, added milliseconds from message
        val time = (evt.timestamp * 1000) + (evt.millisecond)
        Log.d(TAG, "OnNewMessage:" + evt.messageId + " time: " + time)
        // evt.message is the int handle, kept apart from the string messageId read below.
        val messageHandleId = evt.message
        val messageId = evt.messageId
        val threadId = evt.threadId
        val from = Jid.fromString(evt.from)
        val to = Jid.fromString(evt.to)
        val messageContent = evt.messageContent

        val htmlText = evt.htmlText
        val subject = evt.subject
        val isDelayedDelivery = evt.isDelayedDelivery
        emit(NewMessage(xmppChat, messageHandleId, messageId, threadId,
                from, to, messageContent, htmlText, subject, time, isDelayedDelivery))
    }

    override fun onSendMessageSuccess(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.SendMessageSuccessEvent) {
        Log.d(TAG, "onSendMessageSuccess: id" + evt.messageId + " Handle id: " + evt.message)
        val messageHandleId = evt.message
        val messageId = evt.messageId
        val threadId = evt.threadId
        // Pairs the int handle with the string messageId and threadId.
        emit(SendMessageSuccess(xmppChat, messageHandleId, messageId, threadId))
    }

    override fun onSendMessageFailure(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.SendMessageFailureEvent) {
        Log.d(TAG, "onSendMessageFailure: " + evt.message)
        // This is the int handle, passed on as handleId.
        val messageHandleId = evt.message
        emit(SendMessageFailure(xmppChat, messageHandleId))
    }

    /**
     * Only logged; no event reaches subscribers.
     */
    override fun onNotifyMessageDeliveredSuccess(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.NotifyMessageDeliveredSuccessEvent) {
        Log.d(TAG, "onNotifyMessageDeliveredSuccess: ")
    }

    override fun onError(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.ErrorEvent) {
        // Errors are logged but not forwarded, so subscribers get no error event.
        Log.d(TAG, "onError: " + evt.errorText)
    }

    override fun onMessageDeliveryError(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.MessageDeliveryErrorEvent) {
        Log.d(TAG, "onMessageDeliveryError: " + evt.messageDeliveryStatus)
        // The delivery status is logged but left out of the event; only the handle is passed on.
        emit(MessageDeliveryError(xmppChat, evt.message))
    }

    /**
     * Every event except ChatEnded goes through this method.
     */
    private fun emit(event: XmppChatHandlerEvent) {
        subject.onNext(event)
    }

    companion object {
        /**
         * Tag for every Log.d call in this class.
         */
        const val TAG = "XmppChatHandler"
    }
}
