package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

import io.reactivex.disposables.CompositeDisposable

/**
 * Counts unread messages per conversation as the IM data adds, reads and removes messages. A count
 * set for a conversation (the server's, with remote sync) replaces the counted one.
 */
class UnreadMessagesCounter(private val imData: IImData) {

    private val unreadMessages = HashMap<Long, MutableSet<Any>>()
    private val setCounts = HashMap<Long, Int>()
    private val disposables = CompositeDisposable()

    init {
        disposables.add(imData.observableOnListMessagesAdded.subscribe { addMessages(it) })
        disposables.add(imData.observableOnMessagesRead.subscribe { removeMessages(it) })
        disposables.add(imData.observableOnListMessagesRemoved.subscribe { removeMessages(it) })
        disposables.add(imData.observableOnConversationMarkRead.subscribe { conversation -> conversation.id?.let { clearConversation(it) } })
        disposables.add(imData.observableOnListMessagesReplaced.subscribe { recount(it) })
    }

    val totalNumberOfUnreadMessages: Int
        @Synchronized get() = conversations().sumBy { getUnreadMessagesForConversation(it) }

    val noOfChatsWithUnreadMessages: Int
        @Synchronized get() = conversations().count { getUnreadMessagesForConversation(it) > 0 }

    /** Counts each unread message once. */
    @Synchronized
    fun addMessages(messages: List<InstantMessageData>) {
        for (message in messages) {
            if (!message.isRead) {
                unreadMessages.getOrPut(message.conversationId) { HashSet() }.add(message.key())
            }
        }
    }

    @Synchronized
    fun getUnreadMessagesForConversation(conversationId: Long): Int =
            setCounts[conversationId] ?: unreadMessages[conversationId]?.size ?: 0

    @Synchronized
    fun setMessagesCount(conversationId: Long, count: Int) {
        setCounts[conversationId] = count
    }

    @Synchronized
    fun clear() {
        unreadMessages.clear()
        setCounts.clear()
    }

    fun destroy() {
        disposables.clear()
        clear()
    }

    @Synchronized
    private fun removeMessages(messages: List<InstantMessageData>) {
        for (message in messages) {
            unreadMessages[message.conversationId]?.remove(message.key())
        }
    }

    /** A conversation marked read has no unread message left. */
    @Synchronized
    private fun clearConversation(conversationId: Long) {
        unreadMessages.remove(conversationId)
    }

    /** The conversations whose messages were replaced are counted again from what is stored. */
    private fun recount(messages: List<InstantMessageData>) {
        for (conversationId in messages.map { it.conversationId }.toSet()) {
            val unread = imData.getUnreadMessagesForConversation(conversationId)
            synchronized(this) {
                unreadMessages.remove(conversationId)
                addMessages(unread)
            }
        }
    }

    private fun conversations(): Set<Long> = unreadMessages.keys + setCounts.keys

    private fun InstantMessageData.key(): Any = id ?: externalID
}
