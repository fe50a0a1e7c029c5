/*
 * Keeps an in-memory, sorted list of message items for one chat, identified by dbId and type, and
 * publishes a copied snapshot of it through a BehaviorProcessor whenever it changes. Repository
 * streams for added, removed, updated and read messages are filtered to this chat and applied on
 * imScheduler. loadMoreMessages pages in older messages using an offset built from the list size
 * plus hidden join/leave messages. Selection, read marking and re-emission run on the injected
 * executor and change the same list and selection state, so that state is shared between the
 * scheduler and executor threads. destroy drops all repository subscriptions.
 */
package com.lanvino.common.controller.im.v2

import android.annotation.SuppressLint
import android.content.Context

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.uireusable.datatypes.MessageComparator
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_DIVIDER
import com.lanvino.common.util.Log

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ChatMessagesProvider(private val executor: Executor,
                           internal val imScheduler: Scheduler,
                           internal val chatRepo: ChatRepo,
                           var dbId: Long,
                           internal val type: ChatType) : MessagesDataProvider {

    companion object { const val TAG = "ChatMessagesProvider"; }

    /**
     * Holds the latest snapshot, so a new subscriber to source gets the current list at once. Each
     * emission is a toList copy, so consumers never see later changes to messages.
     */
    private val messagesSubject = BehaviorProcessor.create<List<MessageListItemData>>()

    /**
     * Ordered by MessageComparator. It holds real messages as well as date dividers and "no more
     * messages" divider items.
     */
    internal val messages: SortedMutableList<MessageListItemData> = sortedMutableListOf(MessageComparator)
    internal val disposables = CompositeDisposable()

    /**
     * Mirrors the items whose selected flag is set, and its size drives
     * mSelectedMessageCountObservable.
     */
    private val selectedIms = mutableListOf<MessageListItemData>()
    private val mSelectedMessageCountObservable = BehaviorSubject.createDefault(0)

    override var filter = ""

    var loading = AtomicBoolean(false)
    /**
     * Ids of join/leave local messages that are never shown. They are counted in calculateOffset
     * so that paging moves past them in the database.
     */
    private val removedMessagesId = HashSet<Long>()
    override var isChatRoom: Boolean get() = type == ChatType.CHAT_ROOM
        set(value) {

        }
    override val isSip: Boolean get() = type == ChatType.SIP
    override val isXmpp: Boolean get() = type == ChatType.XMPP
    override val isCollab: Boolean get() = type == ChatType.GROUPCHAT_COLLAB
    override fun filterData(filter: String) {
        TODO("not implemented")
    }

    override val selectedMessagesAsString: InstantMessageDataProvider.GetSelectedMessagesAsStringResult get() {
        TODO("not implemented")
    }

    override val selectedFileTransferMessages: List<MessageListItemData> get() {
        TODO("not implemented")
    }

    override fun deleteSelectedMessages() {
        TODO("not implemented")
    }

    override fun hasTransferMessagesInSelection(): Boolean {
        // Returns true as soon as any selected item is a transfer.
        return selectedIms.firstOrNull { it.isTransfer() } != null
    }

    override val source: Flowable<List<MessageListItemData>>
        get() {
            return messagesSubject
        }


   init {

       // Only batches that belong to this chat pass the filter. The items are converted and merged
       // into the list, and then the whole list is re-emitted.
       disposables.add(chatRepo.onMessagesAddedObservable.filter { isMyChat(it) }
                .observeOn(imScheduler)
                .map { it.map { MessageListItemData(it) } }
                .subscribe({
                    addMessagesToList(it)
                    messagesSubject.onNext(messages.toList())
                }, { Log.e(TAG , "Error on adding messages") }))

       // Removal builds a new MessageListItemData for each removed message, so matching the
       // existing item depends on MessageListItemData equality.
       disposables.add(chatRepo.onMessagesRemovedObservable            .filter{ isMyChat(it)}            .observeOn(imScheduler)
                            .map { it.map { MessageListItemData(it) } }
                            .subscribe({
                                it.forEach {
                                    //todo compare by chatId
                                    messages.remove(it)
                                }
                                messagesSubject.onNext(messages.toList())
                            }, {}))

        // Updates and read-state changes share one path. Any existing item with the same id is
        // removed and the new one is added, so the sorted list places it again. An id that is not
        // present yet is simply added.
        disposables.add(chatRepo.onMessagesUpdatedObservable
                            .mergeWith(chatRepo.onMessagesReadObservable)
                            .filter{ isMyChat(it)}
                            .observeOn(imScheduler)
                            .map { it.map { MessageListItemData(it) } }
                            .subscribe({
                                it.forEach {
                                    val m = messages.firstOrNull {  mess-> mess.id == it.id }
                                    if (m != null) {
                                        messages.remove(m)
                                    }
                                    messages.add(it)
                                }
                                messagesSubject.onNext(messages.toList())
                            }, {}))

    }


   /**
    * Deleted messages are dropped, and join/leave messages are only recorded by id. For each shown
    * message with a positive time, its local midnight goes into a set, so a batch gets one date
    * divider per day. For example, three messages from the same day add a single divider.
    */
   private fun addMessagesToList(inputList: List<MessageListItemData>) {
        val dateDivideList = mutableSetOf<Long>()

       removedMessagesId.addAll(inputList.asSequence().filter { it.isJoinedLeavedLocalMessage() }.map { it.id }.toList())

       inputList
                .filter{ !(it.deleted || it.isJoinedLeavedLocalMessage()) }
                .forEach{
                    messages.add(it)

                    if (it.time > 0) {
                        dateDivideList.add(ImpsUtils.getLocalMidnightTime(it.time))
                    }
                }

        dateDivideList.map { MessageListItemData.buildDateDivider(it) }.forEach {
            messages.add(it)
        }

    }


    override fun loadMoreMessages() {

        // The offset counts non-divider items plus hidden ids. With 30 shown messages and 2 hidden
        // join/leave messages, the query starts at 32, and the page size comes from
        // numberOfLoadedMessages.
        val offset = calculateOffset()
        disposables.add(chatRepo.getNMessageWithOffsetForChat(dbId, offset, numberOfLoadedMessages(), type)
                .map { it.map { MessageListItemData(it) } }
                .subscribeOn(imScheduler)
                .observeOn(imScheduler)
                .subscribe({

                    // The older batch is added to the messages already shown. An empty result at a
                    // positive offset adds the "no more messages" divider.
                    if (it.isEmpty()) {
                        // At offset 0, an empty result means the chat has no messages, so no
                        // divider is added.
                        if (offset > 0) {
                            messages.add(MessageListItemData.buildNoMoreMessagesDivider())
                        }
                    } else {
                        addMessagesToList(it)
                    }
                    messagesSubject.onNext(messages.toList())

                }, { Log.e(TAG, "Error on loading messages") }))

    }

   /**
    * Only the in-memory flags are changed and re-emitted; the repository is not touched here.
    */
   fun markAllRead() {


       executor.execute {
            messages.forEach{
                it.isRead = true
            }
                messagesSubject.onNext(messages.toList())
        }
    }

    @SuppressLint("CheckResult")
    override fun setVisibleMessages(firstVisibleItemPosition: Int, lastVisibleItemPosition: Int) {
        executor.execute {

            // When the last visible position reaches the end of the list, the whole chat is marked
            // read in the repository. Otherwise the window is used only if both positions are
            // non-negative and inside the list.
            if (lastVisibleItemPosition >= (messages.size - 1)) {
                //all is read
                chatRepo.markReadChat(dbId, type)
            }

            else if ((firstVisibleItemPosition >= 0 && lastVisibleItemPosition >= 0)
                && (messages.size > firstVisibleItemPosition && messages.size > lastVisibleItemPosition)) {

                // The end of subList is exclusive, so +1 includes the last visible item. For
                // example, positions 3 to 5 take items 3, 4 and 5.
                val vis = messages.subList(firstVisibleItemPosition, lastVisibleItemPosition + 1)
                    .filter { !it.isRead }
                .map { it.id }
                if ( !vis.isEmpty()) {
                    disposables.add(chatRepo.getMessagesWithIds(vis).observeOn(imScheduler).subscribe({ list: List<Message> ->
                        val unread = list.filter { it.readState != MessageReadState.READ || it.isFileTransferUnread() }
                        val markedRead = unread.map { it.readState = MessageReadState.READ
                            it}
                        chatRepo.markRead(markedRead)
                    }, { Log.e("InstantMessageDataProvider", "No messages found") }))
                }
            }
        }
    }

    /**
     * Disposing the composite ends the repository subscriptions and any pending load or
     * read-marking work. With RxJava, anything added to a disposed CompositeDisposable is disposed
     * immediately.
     */
    fun destroy() {
        disposables.dispose()
    }

    override fun clean() {
    }

    override fun refilter() {
        // No filter is applied to this list, so refiltering re-emits it unchanged.
        executor.execute {
            messagesSubject.onNext(messages.toList())
        }
    }

    /**
     * Flips the flag and keeps selectedIms in step, then emits the new count and a fresh snapshot.
     * Unknown ids are ignored.
     */
    override fun toggleSelection(id: Long) {
        executor.execute {
            val m = messages.firstOrNull { it.id == id }
            if (m != null) {
                m.selected = !m.selected
                if (m.selected) selectedIms.add(m)
                else selectedIms.remove(m)
                mSelectedMessageCountObservable.onNext(selectedIms.size)
                messagesSubject.onNext(messages.toList())
            }
        }
    }

    /**
     * Only selects and never deselects. Because selectedIms is a list, an id that is already
     * selected is added to it again.
     */
    fun setSelectedIms(ids: LongArray) {
        executor.execute {
            for (id in ids) {
                val m = messages.firstOrNull { it.id == id }
                if (m != null) {
                    m.selected = true
                    selectedIms.add(m)
                }
            }
            messagesSubject.onNext(messages.toList())
            mSelectedMessageCountObservable.onNext(selectedIms.size)
        }
    }

    /**
     * Reads the list directly on the caller's thread and returns false for an unknown id.
     */
    override fun isSelected(id: Long): Boolean {
       return messages.firstOrNull { it.id == id }?.selected ?: false
    }

    override fun clearSelection() {
        executor.execute {
            messages.forEach { it.selected = false }
            selectedIms.clear()
            messagesSubject.onNext(messages.toList())
            mSelectedMessageCountObservable.onNext(selectedIms.size)
        }
    }

    override val selectedMessagesCount: Int get() {
        return selectedIms.size
    }

    override val selectedMessageCountObservable: Observable<Int>
        get() = mSelectedMessageCountObservable

    /**
     * The page size grows with the number of shown messages and is at least 50. For example, 20
     * shown messages give 50 and 80 shown messages give 80.
     */
    private fun numberOfLoadedMessages() : Int {
        val shownOnes = messages.filter{ it.msgType != MESSAGE_TYPE_DIVIDER }.count()
        if (shownOnes < 50) return 50
        else return shownOnes
    }

    /**
     * Helper function calculating how many messages messageList has (in domain - not in UI (we also include removed messages - those which we never see))
     */
    fun calculateOffset(): Int {
        // Divider items are excluded because they have no database row, while hidden ids are
        // included because their rows were already read.
        return messages.filter{ it.msgType != MESSAGE_TYPE_DIVIDER }.size + removedMessagesId.size
    }

    /**
     * Helper function which check if current messageProvider is responsible for passed list of messages
     */
    private fun isMyChat(list: List<Message>): Boolean {
        // Only the first message is checked, so every message in a batch is taken to share that
        // chat. Empty batches are rejected.
        return !list.isEmpty() && list[0].chatId == dbId && list[0].chatType == type
    }

    /**
     * gets last message text for current chat
     *
     * @param context application context
     * @return text for last message
     */
    fun lastMessageText(context: Context) : String{
        if (messages.size > 0){
            // Takes the last item in comparator order, which can be a divider item.
            return messages.last().getMessage(context)
        } else {
            return ""
        }
    }

    /**
     * gets date for last message in current chat
     *
     * @return date for last message
     */
    fun lastMessageDate(): String {
        if (messages.size > 0){
            // Like lastMessageText, this uses the last item in sorted order and returns an empty
            // string when the list is empty.
            return messages.last().dateString
        } else {
            return ""
        }

    }

    val noOfUnreadMessages: Int get() {
        return 1
    }
}
