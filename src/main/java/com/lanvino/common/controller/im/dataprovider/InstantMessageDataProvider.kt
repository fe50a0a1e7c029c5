/*
 * Keeps the ordered message list for one chat, chosen by setChatData, and publishes it through
 * source. Change events from imData and chatRepo are filtered to the current chatId, converted to
 * MessageListItemData and tagged with an event code. They are merged with the provider's own
 * reload, paging and clean requests. A single map stage on imExecutorService applies each event to
 * the shared list, keeping sort order and per-day date dividers, and then applies the text filter.
 * Selection changes skip that stage. Read marking, deletion and file-transfer actions work from
 * the same list, chatId and selected ids.
 */
package com.lanvino.common.controller.im.dataprovider

import android.annotation.SuppressLint
import android.content.Context
import com.lanvino.common.controller.im.IChatApi
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.roomdb.getChatId
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.im.v2.FileTransferActionsHandler
import com.lanvino.common.controller.im.v2.MessagesDataProvider
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_DIVIDER
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_LOCAL
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.NO_MORE_MESAGES_ID
import com.lanvino.common.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("DuplicatedCode")
class InstantMessageDataProvider(
    val mContext: Context,
    val callback: IDataProviderEvents,
    private val imExecutorService: ScheduledExecutorService,
    private val chatApi: IChatApi,
    internal val imData: IImData
) : MessagesDataProvider, FileTransferActionsHandler {

    /**
     * Derived from chatId on every read. The empty setter discards any assigned value, so the mode
     * changes only through setChatData or clean.
     */
    override var isChatRoom: Boolean get() {
        return chatId.type == ChatType.CHAT_ROOM
    }
        set(value) {}

    /**
     * Built in the second init block below. It emits the current, possibly filtered, message list
     * after every processed event or selection change.
     */
    override val source: Flowable<List<MessageListItemData>>

    private var list = ArrayList<MessageListItemData>()
    val disposables = CompositeDisposable()
    private var extendedConversationData: ExtendedConversationData? = null

    /**
     * Holds ids of joined/left local messages that addMessagesToList keeps out of the list.
     * calculateOffset adds their count so paging skips rows already fetched. It is cleared
     * whenever the list is rebuilt or cleaned.
     */
    private val removedMessagesId: MutableSet<Long> = HashSet()

    override val isCollab: Boolean get() = extendedConversationData?.isCollab() ?: false

    /**
     * Starts invalid, so every chat filter below drops events until setChatData picks a chat.
     * clean resets it to the invalid id.
     */
    internal var chatId: ChatId = ChatId(-1, ChatType.INVALID)

    /**
     * Selected message ids in selection order. The copy-on-write list lets the getSelected*
     * methods iterate it outside the monitor while toggles modify it.
     */
    private val selectedIms: MutableList<Long> = CopyOnWriteArrayList()
    /**
     * Starts at 0 and replays the latest selection count to each new subscriber. Every selection
     * change pushes selectedIms.size.
     */
    private val mSelectedMessageCountObservable = BehaviorSubject.createDefault(0)
    /**
     * True from reloadConversationMessages until a NEW_LIST_EVENT or LIST_REPLACED_EVENT has been
     * applied.
     */
    var loading = AtomicBoolean(false)
    /**
     * Case-insensitive substring applied to each emission of source. A blank value means no
     * filtering.
     */
    override var filter = ""

    /**
     * When the store removes the conversation whose id equals chatId.dbId, the provider resets
     * itself. Only the db id is compared, not the chat type.
     */
    init {
        disposables.add(imData.observableOnConversationRemove.filter { conversation -> conversation.id == chatId.dbId }
            .subscribe({ clean() }, NoOpErrorConsumer))
    }

    /**
     * Handles room-database additions: each batch is buffered, moved to the executor, kept only
     * when it belongs to the current chat (isMyChat), converted and tagged for the event map. The
     * next three chains follow the same shape.
     */
    private val sourceOfChatAddedMessages = imData.chatRepo.onMessagesAddedObservable
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { isMyChat(it) }
        .map { list -> roomDbListToUIList(list) }
        .map { list -> Pair(MESSAGES_ADDED_EVENT, list) }

    private val sourceOfChatRoomRemovedMessages = imData.chatRepo.onMessagesRemovedObservable
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { isMyChat(it) }
        .map { list -> roomDbListToUIList(list) }
        .map { list -> Pair(MESSAGES_REMOVED_EVENT, list) }

    private val sourceOfChatRoomUpdatedMessages = imData.chatRepo.onMessagesUpdatedObservable
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { isMyChat(it) }
        .map { list -> roomDbListToUIList(list) }
        .map { list -> Pair(MESSAGES_UPDATED_EVENT, list) }

    /**
     * Per-message read changes reuse MESSAGES_UPDATED_EVENT, so read items simply replace their
     * list entries.
     */
    private val sourceOfChatRoomReadMessages = imData.chatRepo.onMessagesReadObservable
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { isMyChat(it) }
        .map { list -> roomDbListToUIList(list) }
        .map { list -> Pair(MESSAGES_UPDATED_EVENT, list) }

    /**
     * A whole-room read carries no messages to apply. Instead, every unread item already in the
     * list is flagged read in place and re-emitted as an update, so the map swaps each entry for
     * itself.
     */
    private val sourceOfChatRoomRead = imData.chatRepo.onRoomReadObservable
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { result -> result[0].id == chatId.dbId }
        .map {
            val readList = list.filter { !it.isRead }
            readList.forEach { it.isRead = true }
            return@map readList
        }
        .map { list -> Pair(MESSAGES_UPDATED_EVENT, list) }

    /**
     * These legacy-store chains are ignored while the chat is a chat room. A batch matches when
     * its first item's conversationId equals chatId.dbId.
     */
    private val sourceOfAddedMessages = imData.observableOnListMessagesAdded
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { list -> list.isNotEmpty() && !isChatRoom && list[0].conversationId == chatId.dbId }
        .map { list -> dbListToUIList(list) }
        .map { list -> Pair(MESSAGES_ADDED_EVENT, list) }

    private val sourceOfRemovedMessages = imData.observableOnListMessagesRemoved
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { list -> list.isNotEmpty() && !isChatRoom && list[0].conversationId == chatId.dbId }
        .map { list -> dbListToUIList(list) }
        .map { list -> Pair(MESSAGES_REMOVED_EVENT, list) }

    private val sourceOfUpdatedMessages = imData.observableOnListMessageUpdated
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { list -> list.isNotEmpty() && !isChatRoom && list[0].conversationId == chatId.dbId}
        .map { list -> dbListToUIList(list) }
        .map { list -> Pair(MESSAGES_UPDATED_EVENT, list) }

    private val sourceOfReadMessages = imData.observableOnMessagesRead
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { list -> list.isNotEmpty() && !isChatRoom && list[0].conversationId == chatId.dbId }
        .map { list -> dbListToUIList(list) }
        .map { list -> Pair(MESSAGES_UPDATED_EVENT, list) }

    /**
     * A replaced batch becomes the whole new list via LIST_REPLACED_EVENT rather than being merged
     * into the old one.
     */
    private val sourceOfReplacedMessages = imData.observableOnListMessagesReplaced
        .toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(imExecutorService))
        .filter { list -> list.isNotEmpty() && !isChatRoom && list[0].conversationId == chatId.dbId }
        .map { list -> dbListToUIList(list) }
        .map { list -> Pair(LIST_REPLACED_EVENT, list) }

    /**
     * Carries NEW_LIST_EVENT, CLEAN_LIST and FILTER_LIST_EVENT. The payload is empty because the
     * map stage fetches or clears the data itself. Like the other processors, it drops items sent
     * while source has no subscriber.
     */
    private val sourceOfNewConversation = PublishProcessor.create<Pair<Int, List<MessageListItemData>>>()
    /**
     * Carries the MORE_MESSAGES_EVENT requests posted by loadMoreMessages.
     */
    private val sourceOfLoadedMoreMessages = PublishProcessor.create<Pair<Int, List<MessageListItemData>>>()
    /**
     * Emits the list after selection changes. It is merged after the map, so these emissions are
     * neither re-processed nor filtered.
     */
    private val sourceOfManuallyChangedList = PublishProcessor.create<ArrayList<MessageListItemData>>()

    /**
     * This block must follow the sourceOf* properties. Kotlin runs initializers in declaration
     * order, so moving it higher would merge properties that are not yet assigned.
     */
    init {
        // The final observeOn hands items to the map one at a time, so events are applied in
        // arrival order and never concurrently. replay(1).autoConnect() at the end connects
        // upstream on the first subscriber and gives later subscribers the latest list.
        source = sourceOfNewConversation
            .mergeWith(sourceOfLoadedMoreMessages)
            .mergeWith(sourceOfAddedMessages)
            .mergeWith(sourceOfRemovedMessages)
            .mergeWith(sourceOfUpdatedMessages)
            .mergeWith(sourceOfReadMessages)
            .mergeWith(sourceOfReplacedMessages)
            .mergeWith(sourceOfChatAddedMessages)
            .mergeWith(sourceOfChatRoomRemovedMessages)
            .mergeWith(sourceOfChatRoomUpdatedMessages)
            .mergeWith(sourceOfChatRoomReadMessages)
            .mergeWith(sourceOfChatRoomRead)
            .observeOn(Schedulers.from(imExecutorService))
            .map {
                Log.d(TAG, "Event: ${it.first}")
                try {
                    // Each branch changes list through the @Synchronized helpers.
                    // FILTER_LIST_EVENT has no branch and reaches else, where updating with an
                    // empty list changes nothing and only re-emits the list through the filter.
                    when (it.first) {
                        //Reload as many messages as are loaded, at least 50
                        NEW_LIST_EVENT -> {
                            // Refetches from offset 0 as many non-divider rows as the list held
                            // before clearing, with a floor of 50. For example, 73 loaded rows
                            // reload 73, while 12 loaded rows reload 50.
                            val newList = getNewListOfMessages(0, numberOfLoadedMessages())

                            loading.set(false)
                            callback.onListLoaded(newList.size)
                            removedMessagesId.clear()

                            // The list is cleared only after the fetch above, because the fetch
                            // size is computed from its old contents.
                            synchronized(this) { list.clear() }
                            addMessagesToList(newList, list)
                        }
                        MESSAGES_ADDED_EVENT -> {
                            addMessagesToList(it.second, list)
                        }
                        MESSAGES_REMOVED_EVENT -> {
                            removeMessagesFromList(it.second, list)
                        }
                        MESSAGES_UPDATED_EVENT -> {
                            updateMessages(it.second, list)
                        }
                        MORE_MESSAGES_EVENT -> {
                            //Load next 50 messages
                            val newList = getNewListOfMessages(calculateOffset(), 50)
                            // When the store has nothing past the offset, newList is the single
                            // no-more-messages divider. Its fixed id makes later attempts skip it
                            // as a duplicate.
                            addMessagesToList(newList, list)
                        }
                        CLEAN_LIST -> {
                            synchronized(this) { list.clear() }
                            removedMessagesId.clear()
                        }
                        LIST_REPLACED_EVENT -> {
                            loading.set(false)
                            callback.onListLoaded(it.second.size)
                            removedMessagesId.clear()

                            synchronized(this) { list.clear() }
                            addMessagesToList(it.second, list)
                        }
                        else -> {
                            Log.d(TAG, "Else event: ${it.first}")
                            updateMessages(it.second, list)
                        }
                    }
                } catch (e: Exception) {
                    // Any failure is logged and swallowed so the stream stays alive. The list is
                    // still emitted in whatever state the failed step left it.
                    Log.d(TAG, "Exception: ${e.message}")
                }

                // A non-blank filter yields a new list of items whose displayed text contains it,
                // ignoring case. Local and divider rows are dropped, but the no-more-messages
                // marker is always kept.
                return@map if (filter.isBlank()) {
                    list
                } else {
                    list.filter { (it.getMessage(mContext).contains(filter, true) && it.msgType != MESSAGE_TYPE_LOCAL && it.msgType != MESSAGE_TYPE_DIVIDER) || it.id == NO_MORE_MESAGES_ID }
                }
            }
            .mergeWith(sourceOfManuallyChangedList)
            .replay(1).autoConnect()
    }

    /**
     * Ignores MESSAGE_TYPE_DIVIDER rows and never returns less than 50.
     */
    private fun numberOfLoadedMessages(): Int {
        val n = list.count { it.msgType != MESSAGE_TYPE_DIVIDER }
        return if (n >= 50) n else 50
    }

    /**
     * The map stage reads the filter when it processes the FILTER_LIST_EVENT posted here, so the
     * new filter appears on the next emission.
     */
    override fun filterData(filter: String) {
        this.filter = filter
        sourceOfNewConversation.onNext(Pair(FILTER_LIST_EVENT, emptyList()))
    }

    /**
     * Posts FILTER_LIST_EVENT without changing the filter, which re-runs the current filter over
     * the current list.
     */
    override fun refilter() {
        sourceOfNewConversation.onNext(Pair(FILTER_LIST_EVENT, emptyList()))
    }

    /**
     * Order matters here. chatId becomes invalid first so the chat filters stop accepting events
     * for the old chat, and only then are the selection and the list cleared. Because chatId no
     * longer matches, a later setChatData with the old id reloads that chat.
     */
    override fun clean() {
        Log.d(TAG, "Clean")
        chatId = ChatId.getInvalidChatID()
        clearSelection()
        cleanData()
    }

    private fun cleanData() {
        Log.d(TAG, "CleanData")
        sourceOfNewConversation.onNext(Pair(CLEAN_LIST, ArrayList()))
    }

    override val isSip: Boolean get() {
        return extendedConversationData?.isSipType() ?: false
    }

    override val isXmpp: Boolean get() {
        return extendedConversationData?.isXMPPType() ?: false
    }

    /**
     * Does nothing when the id is unchanged, so extendedConversationData is replaced only together
     * with a chat switch. A switch clears the selection and schedules a full reload.
     */
    fun setChatData(chatId: ChatId, extendedConversationData: ExtendedConversationData) {
        Log.d(TAG, "Set Im Conversation: oldId: ${this.chatId}, new id: ${chatId.dbId}")
        if (this.chatId != chatId) {
            this.chatId = chatId
            this.extendedConversationData = extendedConversationData
            clearSelection()
            reloadConversationMessages()
        }
    }

    @SuppressLint("CheckResult")
    private fun reloadConversationMessages() {
        // Only signals loading and posts the request. The fetch happens later, in the map stage on
        // the executor.
        loading.set(true)
        callback.onListLoading()

        sourceOfNewConversation.onNext(Pair(NEW_LIST_EVENT, emptyList()))
    }

    @SuppressLint("CheckResult")
    override fun loadMoreMessages() {
        sourceOfLoadedMoreMessages.onNext(Pair(MORE_MESSAGES_EVENT, emptyList()))
    }

    /**
     * Linear scan by id that returns -1 when the id is absent. Date dividers are looked up by
     * passing their midnight time as the id.
     */
    private fun getMessagePosition(input: List<MessageListItemData>, id: Long): Int {
        return input.indexOfFirst { it.id == id }
    }

    /**
     * Inserts the message at its sorted position unless calculateMessagePosition finds an item
     * with the same id there. A position of -1 means append, and the returned index may be -1.
     */
    private fun addMessageToTheList(
        messages: MutableList<MessageListItemData>,
        message: MessageListItemData
    ): Pair<MessageListItemData, Int> {
        val position = calculateMessagePosition(messages, message)
        if (!position.first) {
            if(position.second == -1) {
                messages.add(message)
            } else {
                messages.add(position.second, message)
            }
        }
        return Pair(message, position.second)
    }

    /**
     * Joined/left local messages are recorded in removedMessagesId and never shown. Deleted
     * messages and ids already in the list are skipped. For each added message with a positive
     * time, its local midnight is collected, and one date divider per new day is inserted unless a
     * divider with that midnight id already exists. For example, messages at 09:00 and 18:00 on
     * the same day yield one divider. Returns the messages actually added.
     */
    @Synchronized
    private fun addMessagesToList(
        messages: List<MessageListItemData>,
        list: MutableList<MessageListItemData>
    ): ArrayList<MessageListItemData> {
        val newMessages = ArrayList<MessageListItemData>()

        val dateDividers: HashSet<Long> = HashSet()

        val removedIds = messages.asSequence().filter { it.isJoinedLeavedLocalMessage() }
            .map { it.id }.toList()
        removedMessagesId.addAll(removedIds)

        messages.asSequence().filter { !it.deleted && !it.isJoinedLeavedLocalMessage() }
            .forEach { message ->
                if (!list.any { it.id == message.id }) {
                    addMessageToTheList(list, message)
                    newMessages.add(message)
                    if (message.time > 0) {
                        dateDividers.add(ImpsUtils.getLocalMidnightTime(message.time))
                    }
                }
            }

        dateDividers.filter { getMessagePosition(list, it) == -1 }.forEach { time ->
            val divider = MessageListItemData.buildDateDivider(time)
            addMessageToTheList(list, divider)
        }

        return newMessages
    }

    /**
     * For each removed message, drops its row and its selection, pushing a new count only when the
     * selection changed.
     */
    @Synchronized
    private fun removeMessagesFromList(
        messages: List<MessageListItemData>,
        list: MutableList<MessageListItemData>
    ) {
        messages.forEach { message ->
            val position = getMessagePosition(list, message.id)
            if (position > 0) {
                list.removeAt(position)
            }
            if (selectedIms.contains(message.id)) {
                selectedIms.remove(message.id)
                mSelectedMessageCountObservable.onNext(selectedIms.size)
            }
        }
    }

    /**
     * Replaces each known message at its current index, carrying over the selected flag and
     * linking the previous object as oldMessage. Ids not in the list are ignored, and the order is
     * not recomputed.
     */
    @Synchronized
    fun updateMessages(
        messages: List<MessageListItemData>,
        list: MutableList<MessageListItemData>
    ) {
        messages.map { message ->
            Pair(
                message,
                getMessagePosition(
                    list,
                    message.id
                )
            )
        }.filter { it.second >= 0 }.forEach { (message, index) ->
            val oldObject = list.removeAt(index)
            message.oldMessage = oldObject
            message.selected = oldObject.selected
            list.add(index, message)
        }
    }

    /**
     * A conversion failure on any item discards the whole batch, so that event applies nothing.
     */
    private fun dbListToUIList(oldLIst: List<InstantMessageData>): List<MessageListItemData> {
        var newList: List<MessageListItemData> = emptyList()
        try {
            newList = oldLIst.map { MessageListItemData(it) }
        } catch (ex: java.lang.Exception) {
            Log.e(TAG, "Exception while parsing list: " + ex.message)
        }
        return newList
    }

    /**
     * Same as dbListToUIList, but for room-database messages.
     */
    private fun roomDbListToUIList(oldLIst: List<com.lanvino.common.controller.im.roomdb.entities.Message>): List<MessageListItemData> {
        var newList: List<MessageListItemData> = emptyList()
        try {
            newList = oldLIst.map { MessageListItemData(it) }
        } catch (ex: java.lang.Exception) {
            Log.e(TAG, "Exception while parsing list: " + ex.message)
        }
        return newList
    }

    /**
     * Only the first message is checked, so each batch is treated as belonging to a single chat.
     * Empty batches never match.
     */
    private fun isMyChat(messages: List<com.lanvino.common.controller.im.roomdb.entities.Message>): Boolean {
        return messages.isNotEmpty() && messages[0].getChatId() == chatId
    }

    private fun getNewListOfMessages(
        offset: Int,
        numberOfLoadedMessages: Int
    ): List<MessageListItemData> {
        // Chat rooms and collab chats read from chatRepo, blocking the executor thread until the
        // query completes. Other chats use the legacy store.
        var newList = if (isChatRoom || isCollab) {
            roomDbListToUIList(imData.chatRepo.getNMessageWithOffsetForChat(chatId.dbId, offset, numberOfLoadedMessages, chatId.type).blockingGet())
        } else {
            dbListToUIList(
                imData.getNMessageWithOffsetForConversation(chatId.dbId, offset, numberOfLoadedMessages)
            )
        }

        // An empty page past offset 0 becomes the no-more-messages marker, while an empty first
        // page stays empty.
        if (newList.isEmpty()) {
            newList = if (offset > 0) {
                listOf(MessageListItemData.buildNoMoreMessagesDivider())
            } else {
                emptyList()
            }
        }
        return newList
    }

    /**
     * Binary search over list ordering that returns whether the same message already sits at the
     * found slot, plus the index to insert at. An empty list gives (false, 0). A message ordered
     * after the last item gives (false, -1), meaning append. An equal-ordering item with a
     * different id gives (false, mid), which inserts before it. For example, for [a, c] with b
     * between them, the loop ends with low = 1.
     */
    private fun calculateMessagePosition(
        messageList: List<MessageListItemData>,
        message: MessageListItemData
    ): Pair<Boolean, Int> {
        if (messageList.isEmpty()) {
            return Pair(false, 0)
        } else if (message > messageList[messageList.size - 1]) {
            return Pair(false, -1)
        }

        var low = 0
        var high = messageList.size - 1
        var mid: Int

        while (low <= high) {
            mid = (low + high) / 2
            val compareResult = message.compareTo(messageList[mid])
            if (compareResult > 0) {
                low = mid + 1
            } else if (compareResult < 0) {
                high = mid - 1
            } else {
                return Pair((messageList[mid].id == message.id), mid)
            }
        }
        return Pair(false, low)
    }

    /**
     * selection *
     */
    @Synchronized
    override fun toggleSelection(id: Long) {
        // Unknown ids are ignored. The flag lives on the list item and is mirrored in selectedIms.
        // The list is re-emitted through the manual processor so subscribers redraw without an
        // event.
        list.firstOrNull { it.id == id }?.run {
            selected = !selected

            if (selected) {
                selectedIms.add(id)
            } else {
                selectedIms.remove(id)
            }
            mSelectedMessageCountObservable.onNext(selectedIms.size)
            sourceOfManuallyChangedList.onNext(list)
        }
    }

    @Synchronized
    fun setSelectedIms(ids: LongArray) {
        // Marks each id found in the list as selected. Ids not in the list are skipped.
        ids.forEach { id ->
            list.firstOrNull { it.id == id }?.run {
                selected = true
                selectedIms.add(id)
            }
        }
        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    @Synchronized
    override fun isSelected(id: Long) = list.firstOrNull { it.id == id }?.selected ?: false

    @Synchronized
    override fun clearSelection() {
        // Resets both the item flags and the id list, then re-emits the list with a count of 0.
        list.forEach { it.selected = false }
        selectedIms.clear()
        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    override val selectedMessagesCount: Int get() = selectedIms.size

    override val selectedMessageCountObservable: Observable<Int> get() {
        return mSelectedMessageCountObservable
    }

    @SuppressLint("CheckResult")
    override fun setVisibleMessages(first: Int, last: Int) {
        // Runs on the executor. If the last visible index reaches the end of the list, the whole
        // chat is marked read; for example, a size of 40 with last = 39. Otherwise only rows
        // first..last inclusive are checked, provided both lie inside the list.
        imExecutorService.execute {

            val size = list.size
            if (size > 0 && chatId != ChatId.getInvalidChatID()) {
                if (last >= size - 1) {
                    if (isChatRoom || isCollab) {
                        imData.chatRepo
                            .markReadChatRoom(chatId.dbId)
                    } else {
                        imData.markMessagesRead(chatId.dbId)
                    }
                } else if (first >= 0 && last >= 0 && list.size > first && list.size > last) {
                    if (isChatRoom || isCollab) {
                        // Room messages are refetched by id so the read state is written to stored
                        // entities. Messages already read are skipped unless they are unread file
                        // transfers.
                        val ids = list.subList(first, last + 1).filter { !it.isRead }.map { it.id }
                        if (ids.isNotEmpty()) {
                            disposables.add(
                                imData.chatRepo.getMessagesWithIds(ids)
                                    .observeOn(Schedulers.from(imExecutorService))
                                    .subscribe({
                                        val newList =
                                            it.filter { it.readState != MessageReadState.READ || it.isFileTransferUnread() }
                                        newList.forEach { it.readState = MessageReadState.READ}
                                        imData.chatRepo.markRead(newList)
                                    }, NoOpErrorConsumer)
                            )
                        }
                    } else {
                        // This local variable shadows the list property, hence this.list below.
                        // Each unread row is looked up in the legacy store, marked, and saved in
                        // one batch.
                        val list = ArrayList<InstantMessageData>()
                        for (i in first..last) {
                            if (!this.list[i].isRead || this.list[i].isFileTransferUnread()) {
                                imData.getMessageById(this.list[i].id)?.let {
                                    it.markRead()
                                    list.add(it)
                                }
                            }
                        }
                        if (list.isNotEmpty()) {
                            imData.markMessagesRead(list)
                        }
                    }
                }
            }
        }
    }

    /**
     * The offset for the next page counts the rows fetched so far: visible non-divider rows plus
     * hidden joined/left ones. For example, 48 shown and 2 hidden give an offset of 50.
     */
    private fun calculateOffset(): Int {
        return list
            .filter { it.msgType != MESSAGE_TYPE_DIVIDER }.size +
                removedMessagesId.size
    }

    @SuppressLint("CheckResult")
    override fun accept(messageListItemData: MessageListItemData) {
        // Accept and reject run on the executor, while retry calls chatApi on the caller's thread.
        imExecutorService.execute {
            chatApi.acceptMessage(messageListItemData)
        }
    }

    @SuppressLint("CheckResult")
    override fun reject(messageListItemData: MessageListItemData) {
        imExecutorService.execute {
            chatApi.rejectMessage(messageListItemData)
        }
    }

    override fun retry(messageListItemData: MessageListItemData) {
        chatApi.retryTransfer(messageListItemData)
    }

    fun isEmpty(): Boolean = list.isEmpty()

    @SuppressLint("CheckResult")
    fun incomingFileIsNotImage(messageListItemData: MessageListItemData) {
        if (messageListItemData.status != 785) {
            chatApi.incomingFileIsNotImage(messageListItemData)
        }
    }

    @SuppressLint("CheckResult")
    fun incomingFileIsImage(messageListItemData: MessageListItemData) {
        if (messageListItemData.status != 1041) {
            chatApi.incomingFileIsImage(messageListItemData)
        }
    }

    override fun hasTransferMessagesInSelection(): Boolean {
        // The selection is resolved through the legacy store, and ids it cannot find are dropped.
        return getSelectedUIMessages().any { it.isTransfer() }
    }

    /**
     * Chat rooms resolve the selection and delete it on an io thread, since getSelectedMessagesNew
     * blocks. Other chats remove the messages through imData on the calling thread.
     */
    override fun deleteSelectedMessages() {
        if (isChatRoom) {
            disposables.add(
                Observable.fromCallable { getSelectedMessagesNew() }
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({
                        imData.chatRepo.deleteMessages(it)
                    }, NoOpErrorConsumer)
            )
        } else {
            imData.removeBulkMessages(getSelectedMessages())
        }
    }

    private fun getSelectedMessages(): List<InstantMessageData> {
        return selectedIms.mapNotNull { id -> imData.getMessageById(id) }.toList()
    }

    private fun getSelectedUIMessages(): List<MessageListItemData> {
        return selectedIms.mapNotNull { id -> imData.getMessageById(id) }.map { m -> MessageListItemData(m) }
    }

    override val selectedFileTransferMessages: List<MessageListItemData> get() {
        return getSelectedUIMessages().filter { it.isTransfer() }
    }

    private fun getSelectedNonFileTransferMessages(): List<MessageListItemData> {
        return getSelectedUIMessages().filterNot { it.isTransfer() }
    }

    internal fun getSelectedMessagesNew(): List<com.lanvino.common.controller.im.roomdb.entities.Message> {
        // Blocks the calling thread for one repository lookup per selected id. Ids whose lookup
        // yields null are dropped.
        return selectedIms.mapNotNull { id -> imData.chatRepo.getMessageById(id).blockingGet() }
    }

    override val selectedMessagesAsString: GetSelectedMessagesAsStringResult get() {
        // Chat rooms join every selected message's text, ordered by id, and report nothing
        // skipped. Other chats leave out file transfers, order by time, join rawText with line
        // separators, and set someWereSkipped if any transfer was selected. For example, two texts
        // and one file give two lines and true.
        if(isChatRoom) {
            return GetSelectedMessagesAsStringResult(
                getSelectedMessagesNew()
                    .sortedBy { it.id }
                    .joinToString(separator = System.lineSeparator()) { it.text }, false
            )
        } else {
            return GetSelectedMessagesAsStringResult(
                getSelectedNonFileTransferMessages()
                    .sortedBy { it.time }
                    .joinToString(separator = System.lineSeparator()) { it.rawText },
                selectedFileTransferMessages.any()
            )
        }
    }

    data class GetSelectedMessagesAsStringResult(val text: String, val someWereSkipped: Boolean)

    /**
     * Event codes travel as the first element of each pair in source. Their values must stay
     * distinct because the map stage dispatches on them.
     */
    companion object {
        const val TAG = "InstantMessageDataProvider"
        const val NEW_LIST_EVENT = 0
        const val MESSAGES_ADDED_EVENT = 1
        const val MESSAGES_REMOVED_EVENT = 2
        private const val MESSAGES_UPDATED_EVENT = 3
        private const val MORE_MESSAGES_EVENT = 4
        private const val CLEAN_LIST = 5
        private const val LIST_REPLACED_EVENT = 7
        const val FILTER_LIST_EVENT = 6
    }
}
