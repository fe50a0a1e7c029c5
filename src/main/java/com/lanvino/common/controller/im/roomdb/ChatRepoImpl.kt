package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Room
import android.content.Context

import com.lanvino.common.controller.im.SyncableHandlerChat
import com.lanvino.common.controller.im.UnsavedMessagesCache
import com.lanvino.common.controller.im.roomdb.cache.ChatRepoCache
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.ChatParticipant
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.ScheduledExecutorService

class ChatRepoImpl(val context: Context, var owner: String, private val imExecutorService: ScheduledExecutorService, private val settings: Settings) : ChatRepo, ISettingsObserver {
    override var lastAddedMessage: Message? = null
    val serverRoomsRepo: ServerRoomsRepo = ServerRoomsRepoImpl()

    private val unsavedMessagesCache = UnsavedMessagesCache<Message>()
    val syncableHandlerChat = SyncableHandlerChat()

    var observableChatRoomAdded: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomUpdated: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomMessagesRead: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomDelete: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatAdded: Subject<List<ChatData>> = PublishSubject.create()
    var observableChatUpdated: Subject<List<ChatData>> = PublishSubject.create()
    var observableChatMessagesRead: Subject<List<ChatData>> = PublishSubject.create()
    var observableChatDelete: Subject<List<ChatData>> = PublishSubject.create()
    var observableMessagesAdded: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesUpdated: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesReplaced: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesRemoved: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesRead: Subject<List<Message>> = PublishSubject.create()

    val observableChatRoomChanged: Observable<List<ChatRoom>> = observableChatRoomAdded.mergeWith(observableChatRoomUpdated).mergeWith(observableChatRoomDelete)

    val observableMessagesChanged: Observable<List<Message>> = observableMessagesAdded.mergeWith(observableMessagesUpdated).mergeWith(observableMessagesRemoved).mergeWith(observableMessagesRead).mergeWith(observableMessagesReplaced)

    var imDb: ImProviderDb

    val cache: ChatRepoCache
    var chatCounter: ChatCounter

    val imDataChangedObservable: Observable<Int> = observableMessagesChanged.map { MESSAGES_CHANGED }.mergeWith(observableChatRoomChanged.map { CHAT_ROOMS_CHANGED })

    private val REMOTE_SYNC_INIT_SERVER_ID = -1

    override fun getGetChatCounterObservable(): Observable<ChatId> {
        return chatCounter.counterChangedObservable
    }

    override val onRoomAddedObservable: Subject<List<ChatRoom>>
        get() = observableChatRoomAdded

    override val onRoomUpdatedObservable: Subject<List<ChatRoom>>
        get() = observableChatRoomUpdated

    override val onRoomReadObservable: Subject<List<ChatRoom>>
        get() = observableChatRoomMessagesRead

    override val onRoomDeletedObservable: Subject<List<ChatRoom>>
        get() = observableChatRoomDelete

    override val chatRepoReloadedObservable: Observable<Boolean>
        get() = cache.subjectChatRepoReloaded

    override val onChatAddedObservable: Observable<List<ChatData>>
        get() = observableChatAdded

    override val onChatDeleteObservable: Observable<List<ChatData>>
        get() = observableChatDelete

    override val onChatUpdatedObservable: Observable<List<ChatData>>
        get() = observableChatUpdated

    override val onChatMessagesReadObservable: Observable<List<ChatData>>
        get() = observableChatMessagesRead

    override val onMessagesUpdatedObservable: Subject<List<Message>>
        get() = observableMessagesUpdated

    override val onMessagesReplacedObservable: Subject<List<Message>>
        get() = this.observableMessagesReplaced

    override val onMessagesAddedObservable: Subject<List<Message>>
        get() = this.observableMessagesAdded

    override val onMessagesRemovedObservable: Subject<List<Message>>
        get() = observableMessagesRemoved

    override val onMessagesReadObservable: Subject<List<Message>>
        get() = observableMessagesRead

    init {
        imDb = Room.databaseBuilder(context.applicationContext, ImProviderDb::class.java, "im$owner").openHelperFactory(Factories.getDBFactory().sQLiteOpenHelperFactory).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build()
        cache = ChatRepoCache(imDb.chatRoomDao, imDb.chatDao, imExecutorService, observableChatRoomAdded, observableChatRoomUpdated, observableChatRoomDelete, observableChatAdded, observableChatUpdated, observableChatDelete)
        chatCounter = ChatCounter(settings, this, imExecutorService)
        settings.attachWeakObserver(this)
    }

    override val onServerRoomListChangedObservable: Observable<List<LocalRoomInfo>>
        get() = serverRoomsRepo.getListChangedObservable()

    override fun getAllChatRooms(): Single<List<ChatRoom>> {
        return cache.getAllRooms()
    }

    override fun getChatRoomByJid(jid: Jid): ChatRoom? {
        return cache.getRoomByJid(jid).blockingGet()
    }

    override fun getChatRoom(id: Long): ChatRoom? {
        return cache.getRoom(id).blockingGet()
    }

    override fun getDataChangedObservable(): Observable<Int> {
        return imDataChangedObservable
    }

    override fun addMessage(message: Message, tempId: String?) {
        lastAddedMessage = message

        // A message whose external id is already stored is dropped, so re-delivery of the same
        // message adds nothing and emits no event.
        if (imDb.messageDao.getMessageByExternalId(message.externalId) == null) {
            // A chat id of -1 means the message has no chat row yet; it is kept in memory under
            // the temp id, or the remote address when the temp id is null, and is not written to
            // the database.
            if (message.chatId == -1L) {
                unsavedMessagesCache.addMessage(tempId ?: message.remoteAddress, message)
            } else {
                val insertedId = imDb.messageDao.insertMessage(message)

                // Only a non-null inserted id counts as stored; without one the chat time, sync
                // mark and added event are all skipped.
                if (insertedId != null) {
                    message.id = insertedId
                    cache.updateChatTime(message.creationTime, message.chatId, message.chatType)
                    markAsSyncableIfNeeded(message)
                    observableMessagesAdded.onNext(listOf(message))
                }
            }
        }
    }

    override fun addMessages(messages: List<Message>) {
        // The returned ids are matched to the messages by position, so insertMessages must return
        // one entry per input message in the same order; a null entry leaves that message's id
        // unchanged.
        val insertedIds = imDb.messageDao.insertMessages(messages)

        if (!messages.isEmpty()) {
            lastAddedMessage = messages[0]
        }

        var counter = 0

        for (insertedId in insertedIds) {
            if (insertedId != null) {
                messages[counter].id = insertedId
            }

            counter++
        }

        for (message in messages) {
            markAsSyncableIfNeeded(message)
        }

        // last() throws on an empty list, so this method must not be called with no messages even
        // though the lastAddedMessage step allows an empty list.
        val lastMessage = messages.sortedWith(Comparator { m1, m2 ->
            m1.creationTime.compareTo(m2.creationTime)
        }).last()

        // Only the newest message's chat is updated, so every message in one call is expected to
        // belong to the same chat.
        cache.updateChatTime(lastMessage.creationTime, lastMessage.chatId, lastMessage.chatType)

        observableMessagesAdded.onNext(messages)
    }

    @Synchronized
    override fun addChatRoom(chatRoom: ChatRoom): Single<Long> {
        // The room is registered in the server room list before it is stored, with an empty field,
        // non-anonymous mode, false and 0 as its remaining info.
        addRoomInfo(LocalRoomInfo(chatRoom.name, chatRoom.accountId, chatRoom.chatKey, "", ChatRoomAnonymousMode.NON_ANONYMOUS, false, 0))

        return cache.insertRoom(chatRoom)
    }

    @Synchronized
    override fun updateChatRoom(chatRoom: ChatRoom) {
        cache.updateChatRoom(chatRoom)
    }

    override fun deleteChatRoom(chatRoom: ChatRoom) {
        Log.d(TAG, "deleteChatRoom: ${chatRoom.chatKey}")

        // Messages are deleted before the room itself, and the call blocks until the cache
        // finishes deleting the room.
        imDb.messageDao.deleteMessagesForChat(chatRoom.id, ChatType.CHAT_ROOM.typeId)
        cache.deleteRoom(chatRoom).blockingGet()
    }

    override fun getLastMessageForChatRoom(id: Long): Maybe<Message> {
        return imDb.messageDao.getLastMessageForChat(id, ChatType.CHAT_ROOM.typeId)
    }

    override fun getLastMessageForChat(id: Long, type: ChatType): Maybe<Message> {
        return imDb.messageDao.getLastMessageForChat(id, type.typeId)
    }

    override fun getLastIncomingMessageForChatRoom(id: Long): Maybe<Message> {
        return imDb.chatRoomDao.getLastIncomingMessageForChatRoom(id)
    }

    override fun getNumberOfMessages(): Single<Int> {
        return imDb.messageDao.getNumberOfMessages()
    }

    override fun getNumberOfUnreadMessagesForChatRoom(id: Long): Int {
        return chatCounter.getNumberOfUnreadMessagesForChat(ChatId(id, ChatType.CHAT_ROOM))
    }

    override fun getNumberOfUnreadMessagesForChat(id: Long, type: ChatType): Int {
        return chatCounter.getNumberOfUnreadMessagesForChat(ChatId(id, type))
    }

    override fun getNumberOfUnreadMessages(): Int {
        return chatCounter.numberOfUnreadMessages
    }

    override fun getNumberOfChatsWithUnreadMessages(): Int {
        // With ImPresence off this reports 0 regardless of the counter.
        return if (settings.getBool(ESetting.ImPresence)) chatCounter.numberOfChatsWithUnreadMessages else 0
    }

    override fun getNumberOfUnreadCollabMessages(): Int {
        return chatCounter.numberOfUnreadCollabMessages
    }

    override fun getUnreadMessagesAllChatRooms(): Single<List<Message>> {
        return imDb.chatRoomDao.getUnreadMessagesAllChatRooms()
    }

    override fun getUnreadMessagesNotSwipedAllChatRooms(): Single<List<Message>> {
        return imDb.chatRoomDao.getUnreadNotSwipedMessagesForChatRooms()
    }

    override fun getUnreadMessagesNotSwipedAllChats(): Single<List<Message>> {
        return imDb.chatDao.getUnreadNotSwipedMessagesForChats()
    }

    override fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>> {
        return imDb.chatRoomDao.getUnreadMessagesForChatRoom(id)
    }

    override fun getUnreadMessagesForChat(id: Long, type: ChatType): Single<List<Message>> {
        return imDb.chatDao.getUnreadMessagesForChat(id, type.typeId)
    }

    override fun getUnreadMessagesForChatRoomUpToTime(id: Long, time: Long): Single<List<Message>> {
        return imDb.messageDao.getUnreadMessagesForChatUpToTime(id, ChatType.CHAT_ROOM.typeId, time)
    }

    override fun getUnfinishedFileTransfers(): Single<List<Message>> {
        return imDb.messageDao.getUnfinishedFileTransfers()
    }

    /**
     * Switching to the same owner does nothing, so the database is not reopened.
     */
    override fun changeOwner(owner: String) {
        if (owner == this.owner) {
            Log.d(TAG, "Same owner: $owner")

            return
        }

        this.owner = owner

        // We should close current IM db first
        imDb.close()

        // The reopened database is built with the same migrations as in the constructor, so an
        // older database file for the new owner is upgraded along this path.
        imDb = Room.databaseBuilder(context.applicationContext, ImProviderDb::class.java, "im$owner").openHelperFactory(Factories.getDBFactory().sQLiteOpenHelperFactory).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build()

        serverRoomsRepo.clear()

        // The cache keeps its own DAO references, so they must be swapped to the new database
        // before reload, or it would keep reading the closed one.
        cache.roomDao = imDb.chatRoomDao
        cache.chatDao = imDb.chatDao
        cache.reload()

        // The counter is rebuilt last so it reads from the new database and the reloaded cache.
        chatCounter.reinit()
    }

    private fun markAsSyncableIfNeeded(message: Message) {
        // Only messages without a server id in a syncable chat get the -1 marker; a message that
        // already has a server id keeps it.
        if (syncableHandlerChat.isChatSyncable(message.chatId) && message.serverId == 0L) {
            message.serverId = REMOTE_SYNC_INIT_SERVER_ID.toLong()
        }
    }

    override fun getMessageByExternalId(externalID: String): Message? {
        // The database is checked first, then messages held in memory because their chat did not
        // exist yet.
        return imDb.messageDao.getMessageByExternalId(externalID) ?: unsavedMessagesCache.getMessageByExternalId(externalID)
    }

    override fun updateMessages(messages: List<Message>): Int {
        val rowsAffected = imDb.messageDao.updateMessages(messages)

        // The update event is emitted even when no rows were affected.
        observableMessagesUpdated.onNext(messages)

        return rowsAffected
    }

    override fun replaceMessages(chatData: ChatData, messages: List<Message>) {
        // Every stored message of the chat is removed before the new list is inserted; ids
        // returned by the insert are not written back to the messages.
        imDb.messageDao.deleteMessagesForChat(chatData.id, chatData.type.typeId)
        imDb.messageDao.insertMessages(messages)

        observableMessagesReplaced.onNext(messages)
    }

    override fun deleteMessages(messages: List<Message>) {
        // Runs on the IM executor, so the removed event arrives on that thread after the database
        // delete, not before this method returns.
        imExecutorService.execute(Runnable {
            imDb.messageDao.deleteMessages(messages)

            observableMessagesRemoved.onNext(messages)
        })
    }

    override fun markRead(messages: List<Message>) {
        // An empty list schedules no work and emits no event.
        if (!messages.isEmpty()) {
            imExecutorService.execute(Runnable {
                for (message in messages) {
                    // The in-memory messages are set to READ as well as the rows, so subscribers
                    // see the new state in the emitted list.
                    message.readState = MessageReadState.READ
                }

                imDb.messageDao.markRead(messages.map { it.id })

                observableMessagesRead.onNext(messages)
            })
        }
    }

    override fun markReadChatRoom(chatRoomId: Long) {
        imExecutorService.execute(Runnable {
            imDb.messageDao.markReadChat(chatRoomId, ChatType.CHAT_ROOM.typeId)

            // If the room is not in the cache an empty ChatRoom is emitted instead, so subscribers
            // always get a one-element list.
            val chatRoom = cache.getRoom(chatRoomId).blockingGet() ?: ChatRoom()

            val chatRoomStub = listOf(chatRoom)

            // Both the updated and the read streams receive the same list.
            observableChatRoomUpdated.onNext(chatRoomStub)

            observableChatRoomMessagesRead.onNext(chatRoomStub)
        })
    }

    override fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int, type: ChatType): Single<List<Message>> {
        return imDb.messageDao.getNMessageWithOffsetForChat(id, type.typeId, offset, limit)
    }

    override fun getMessageById(id: Long): Maybe<Message> {
        return imDb.messageDao.getMessageById(id)
    }

    override fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>> {
        return imDb.messageDao.getMessagesWithIds(messageIds)
    }

    override fun addRoomInfo(info: LocalRoomInfo) {
        serverRoomsRepo.add(info)
    }

    override fun getRoomInfoByJid(jid: Jid): LocalRoomInfo? {
        return serverRoomsRepo.get(jid)
    }

    override fun removeRoomInfoWithJid(jid: Jid) {
        serverRoomsRepo.remove(jid)
    }

    override fun removeRoomInfosForAcc(accId: String) {
    }

    override fun updateRoomInfo(info: LocalRoomInfo) {
        serverRoomsRepo.update(info)
    }

    override fun replaceRoomInfos(infos: List<LocalRoomInfo>) {
        serverRoomsRepo.replace(infos)
    }

    override fun roomNameInTheList(name: String): Boolean {
        return serverRoomsRepo.nameInTheList(name)
    }

    override fun getServerRoomList(query: String, withInfo: Boolean, hideLocalRooms: Boolean): List<LocalRoomInfo> {
        var serverList = serverRoomsRepo.getListFor(query, withInfo)

        if (hideLocalRooms) {
            // Rooms already held in the cache are filtered out by jid.
            serverList = serverList.filter { !cache.roomsContainsJid(it.jid) }.toMutableList()
        }

        return serverList
    }

    override fun roomInTheServerList(jid: Jid): Boolean {
        return serverRoomsRepo.has(jid)
    }

    override fun addChat(chatData: ChatData): Maybe<Long> {
        return Maybe.fromCallable<Long> { imDb.chatDao.insertChat(chatData) }
    }

    override fun deleteChat(chatData: ChatData): Maybe<Int> {
        return Maybe.fromCallable<Int> { imDb.chatDao.deleteChat(chatData) }
    }

    override fun updateChat(chatData: ChatData) {
        imDb.chatDao.updateChat(chatData)
    }

    override fun updateChatTime(time: Long, chatId: Long) {
        imDb.chatDao.updateChatTime(time, chatId)
    }

    override fun getChatById(id: Long): Maybe<ChatData> {
        return imDb.chatDao.getChatById(id)
    }

    override fun getAllChats(): Single<List<ChatData>> {
        return imDb.chatDao.getAllChats()
    }

    override fun getAllChatsForAccountId(accountId: String): Single<List<ChatData>> {
        return imDb.chatDao.getAllChatsForAccount(accountId)
    }

    override fun getChatByParticipant(participant: ChatParticipant): Single<List<ChatData>> {
        val dbAccountId = getDbAccountIdFromAccountIdentifier(participant.accountId)
        return imDb.chatDao.getChatByParticipant(participant.jid.fullJid, dbAccountId)
    }

    override fun getChatByRemoteAddressAndType(remoteAddress: String, chatType: ChatType, accountId: String): Maybe<ChatData> {
        return imDb.chatDao.getChatByRemoteAddressAndType(remoteAddress, chatType.typeId, accountId)
    }

    override fun getChatsByType(type: ChatType): Single<List<ChatData>> {
        return imDb.chatDao.getChatsByType(type.typeId)
    }

    override fun markReadChat(id: Long, type: ChatType) {
        // Unlike markReadChatRoom, this emits no read or update event.
        imExecutorService.execute { imDb.messageDao.markReadChat(id, type.typeId) }
    }

    override fun removeMessagesWithoutSyncing(chatData: ChatData) {
        // Clearing syncMe on each message before the delete tells later handling of the removed
        // event not to sync the removal.
        val messagesToRemove = imDb.messageDao.getMessagesForChat(chatData.id, chatData.type.typeId).map { it.apply { syncMe = false } }

        deleteMessages(messagesToRemove)
    }

    override fun destroy() {
        // The counter is destroyed before the database is closed, since it reads through this
        // repository.
        chatCounter.destroy()

        imDb.close()
    }

    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        // Only a change of the Sms setting rebuilds the unread counter.
        if (changedSettings.contains(ESetting.Sms)) {
            recreateUnreadCounter()
        }
    }

    private fun recreateUnreadCounter() {
        chatCounter.reinit()
    }

    /**
     * Converts an account identifier of the form "a|b|c" to the database format "A|b@c".
     * Returns an empty string if the identifier does not have exactly three parts.
     */
    private fun getDbAccountIdFromAccountIdentifier(accId: String): String {
        val SETTINGS_SEPARATOR = '|'

        val splitSettings = accId.split(SETTINGS_SEPARATOR)

        // Only the first part is upper-cased; for example "x|u|h" becomes "X|u@h". An identifier
        // with any other number of parts gives "", which then matches no account.
        return if (splitSettings.size == 3) splitSettings[0].toUpperCase() + '|' + splitSettings[1] + '@' + splitSettings[2] else ""
    }

    companion object {
        const val TAG = "ChatRepoImpl"

        const val MESSAGES_CHANGED = 0
        const val CHAT_ROOMS_CHANGED = 1
    }
}
