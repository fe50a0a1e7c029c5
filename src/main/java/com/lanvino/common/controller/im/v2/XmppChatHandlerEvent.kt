/*
 * Defines the closed set of chat events that the handler publishes, each keeping the XmppChat it
 * came from so a subscriber can tell chats apart.
 */
package com.lanvino.common.controller.im.v2

import com.rendator.sdk.XmppChat

/**
 * Being sealed, a `when` over these events can cover every subclass without an else branch.
 */
sealed class XmppChatHandlerEvent(val xmppChat: XmppChat) {

    class NewChat(xmppChat: XmppChat, val jid: Jid) : XmppChatHandlerEvent(xmppChat)

    class MessageDisplayed(xmppChat: XmppChat, val isDisplayed: Boolean, val messageId: Int, val from: Jid) : XmppChatHandlerEvent(xmppChat)

    class IsComposing(xmppChat: XmppChat, val isComposing: Boolean) : XmppChatHandlerEvent(xmppChat)

    class ChatEnded(xmppChat: XmppChat, val reason: XmppChatEndedReason) : XmppChatHandlerEvent(xmppChat)

    /**
     * Carries both the int handleId and the string messageId; time is in milliseconds.
     */
    class NewMessage(xmppChat: XmppChat, val handleId: Int, val messageId: String, val threadId: String, val from: Jid,
                     val to: Jid, val messageContent: String, val htmlText: String, val subject: String, val time: Long,
                     val isDelayedDelivery: Boolean) : XmppChatHandlerEvent(xmppChat)
    class SendMessageSuccess(xmppChat: XmppChat, val handleId: Int, val messageId: String, val threadId: String) : XmppChatHandlerEvent(xmppChat)

    /**
     * Unlike SendMessageSuccess, this event carries only the handle, with no messageId or
     * threadId.
     */
    class SendMessageFailure(xmppChat: XmppChat, val handleId: Int) : XmppChatHandlerEvent(xmppChat)

    class MessageDeliveryError(xmppChat: XmppChat, val handleId: Int) : XmppChatHandlerEvent(xmppChat)

    class MessageDelivered(xmppChat: XmppChat, val handleId: Int, val from: Jid, val isDelivered: Boolean): XmppChatHandlerEvent(xmppChat)
}
