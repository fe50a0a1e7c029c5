package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.ScheduledExecutorService

/**
 * Counts the unread messages of each chat of the chat repository: incoming or local messages
 * (status 10, 12 or 20) not marked read, as the unread queries count them. It starts from the
 * stored ones and follows the messages the repository adds, updates, reads and removes; each
 * change of a chat's count is published with the chat's id.
 */
class ChatCounter(@Suppress("UNUSED_PARAMETER") settings: Settings,
                  private val chatRepo: ChatRepo,
                  private val executor: ScheduledExecutorService) {

    private val unread = HashMap<ChatId, HashMap<Long, Message>>()
    private val counterChanged = PublishSubject.create<ChatId>()
    private val disposables = CompositeDisposable()

    val counterChangedObservable: Observable<ChatId> = counterChanged

    init {
        disposables.add(chatRepo.onMessagesAddedObservable.subscribe({ update(it) }, { Log.e(TAG, it) }))
        disposables.add(chatRepo.onMessagesUpdatedObservable.subscribe({ update(it) }, { Log.e(TAG, it) }))
        disposables.add(chatRepo.onMessagesReadObservable.subscribe({ update(it) }, { Log.e(TAG, it) }))
        disposables.add(chatRepo.onMessagesRemovedObservable.subscribe({ remove(it) }, { Log.e(TAG, it) }))
        reinit()
    }

    val numberOfUnreadMessages: Int
        @Synchronized get() = unread.values.sumBy { it.size }

    val numberOfChatsWithUnreadMessages: Int
        @Synchronized get() = unread.values.count { it.isNotEmpty() }

    val numberOfUnreadCollabMessages: Int
        @Synchronized get() = unread.values.sumBy { messages -> messages.values.count { it.isCollab() } }

    @Synchronized
    fun getNumberOfUnreadMessagesForChat(chatId: ChatId): Int = unread[chatId]?.size ?: 0

    /** Counts again from the stored messages. */
    fun reinit() {
        executor.execute {
            val stored = chatRepo.getUnreadMessagesAllChatRooms().blockingGet()
            val chats: Set<ChatId>
            synchronized(this) {
                chats = unread.keys.toHashSet()
                unread.clear()
                stored.forEach { unread.getOrPut(it.chatKey()) { HashMap() }[it.id] = it }
            }
            (chats + stored.map { it.chatKey() }).forEach { counterChanged.onNext(it) }
        }
    }

    fun destroy() {
        disposables.clear()
    }

    private fun update(messages: List<Message>) {
        val changed = HashSet<ChatId>()
        synchronized(this) {
            for (message in messages) {
                val chat = unread.getOrPut(message.chatKey()) { HashMap() }
                val counted = if (message.isUnread()) chat.put(message.id, message) == null else chat.remove(message.id) != null
                if (counted) changed.add(message.chatKey())
            }
        }
        changed.forEach { counterChanged.onNext(it) }
    }

    private fun remove(messages: List<Message>) {
        val changed = HashSet<ChatId>()
        synchronized(this) {
            messages.filter { unread[it.chatKey()]?.remove(it.id) != null }.forEach { changed.add(it.chatKey()) }
        }
        changed.forEach { counterChanged.onNext(it) }
    }

    private fun Message.chatKey() = ChatId(chatId, chatType)

    private fun Message.isUnread() = status in UNREAD_STATUSES && readState != MessageReadState.READ

    companion object {
        private const val TAG = "ChatCounter"
        private val UNREAD_STATUSES = setOf(10, 12, 20)
    }
}
