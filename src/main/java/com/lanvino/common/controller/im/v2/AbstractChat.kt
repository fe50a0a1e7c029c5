/*
 * Base class behind each chat shown in the UI. It keeps the account, participants, address and
 * unsent draft, and derives the chat-kind flags from type. It leaves the storage id, message
 * loading, sending, read marking and typing state to subclasses. Message lists reach the UI
 * through messagesListStream, while disposables gathers the Rx subscriptions subclasses create so
 * they can be cleared together.
 */
package com.lanvino.common.controller.im.v2

import android.text.Editable
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.uireusable.datatypes.ChatUIData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.disposables.CompositeDisposable

abstract class AbstractChat() : ChatUIData {

    var account: Account? = null

    var participants: Set<ChatParticipant> = setOf()
    protected val disposables = CompositeDisposable()

    /**
     * Starts as an InvalidJid until a subclass assigns a real address.
     */
    protected var jid: Jid = InvalidJid()


    abstract val dbId: Long

    override val isChatRoom: Boolean get() {
        return type == ChatType.CHAT_ROOM
    }


    override var isSMS: Boolean
        get() {
            return type == ChatType.SMS || type == ChatType.GROUPCHAT_SMS || type == ChatType.SMS_API
        }
        set(value) {}

    fun setIm(value: Boolean) {}

    fun isIm(): Boolean {
        // GROUPCHAT_SMS is in this list and also in isSMS, so such a chat reports true for both
        // checks.
        return type in listOf(ChatType.SIP,
                ChatType.XMPP,
                ChatType.CHAT_ROOM,
                ChatType.GROUPCHAT_SIP,
                ChatType.GROUPCHAT_XMPP,
                ChatType.GROUPCHAT_SMS
        )
    }


    var draft: Editable? = null


    abstract fun hasHandle(): Boolean

    abstract fun getLastMessage(): Maybe<Message>

    abstract val messagesProvider: ChatMessagesProvider

    abstract fun setMucCapable(mucCapable: Boolean)

    abstract fun isMucCapable(): Boolean

    abstract fun fetchMessages()
    abstract fun delete()
    abstract fun sendMessage(message: String)
    abstract fun setComposingMessage(typing: Boolean)

    abstract val messagesListStream: Flowable<List<MessageListItemData>>

    abstract fun markAllMessagesRead()
    abstract fun markMessagesRead(messages: List<Message>)

    abstract fun isTyping(): Boolean
    abstract val modTime: Long
}
