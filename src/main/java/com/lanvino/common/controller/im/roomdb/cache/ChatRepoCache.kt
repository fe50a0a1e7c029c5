/*
 * Keeps in-memory lists of chat rooms and chats that are loaded from the Room DAOs, and copies
 * each insert, delete and update into those lists while announcing the change on the matching
 * subject. reload fills both lists on the IM executor and signals subjectChatRepoReloaded only
 * once rooms arrive. Writes hit the DAO first and then patch the cache, while every read is served
 * from the cache alone. Inserts and deletes run only when the returned Single is subscribed, the
 * two update methods run on the executor, and updateChatTime runs on the caller's thread.
 */
package com.lanvino.common.controller.im.roomdb.cache

import android.annotation.SuppressLint

import com.lanvino.common.controller.im.roomdb.ChatDao
import com.lanvino.common.controller.im.roomdb.ChatRoomDao
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService

/**
 * Class for managing all cache logic needed to support repository
 */
class ChatRepoCache(var roomDao: ChatRoomDao,
                    var chatDao: ChatDao,
                    val imExecutorService: ScheduledExecutorService,
                    val observableChatRoomAdded: Subject<List<ChatRoom>>,
                    val observableChatRoomChanged: Subject<List<ChatRoom>>,
                    val observableChatRoomDelete: Subject<List<ChatRoom>>,
                    val observableChatAdded: Subject<List<ChatData>>,
                    val observableChatChanged: Subject<List<ChatData>>,
                    val observableChatDeleted: Subject<List<ChatData>>) {

    /**
     * Copy-on-write lists let the executor mutate the cache while readers on other threads iterate
     * over a stable snapshot without ConcurrentModificationException.
     */
    private val rooms = CopyOnWriteArrayList<ChatRoom>()
    private val chats = CopyOnWriteArrayList<ChatData>()

    private val subscriptions = CompositeDisposable()
    /**
     * Emits true each time the room list is replaced; the chat load has no such signal.
     */
    val subjectChatRepoReloaded = PublishSubject.create<Boolean>()

    init {
        // Loading starts in the constructor, so reads return empty results until the DAO queries
        // emit.
        reload()
    }

    fun reload() {
        // The room and chat queries are subscribed independently, so either may finish first; only
        // rooms of type CHAT_ROOM are requested.
        subscriptions.add(roomDao.getAllRooms(ChatType.CHAT_ROOM.typeId)
                .subscribeOn(Schedulers.from(imExecutorService))
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe(
                        {
                            roomList ->
                            rooms.clear()
                            // Clearing before addAll makes each emission replace the whole list,
                            // dropping anything held only in memory.
                            rooms.addAll(roomList)
                            subjectChatRepoReloaded.onNext(true)
                        },
                        { error -> Log.e("ChatRepoImpl", "Error in loading roomList ${error.message}") }
                )
        )

        subscriptions.add(chatDao.getAllChats()
                .subscribeOn(Schedulers.from(imExecutorService))
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe(
                        {
                            chatList ->
                            chats.clear()
                            chats.addAll(chatList)
                        },
                        { error -> Log.e("ChatRepoImpl", "Error in loading roomList ${error.message}") }
                )
        )
    }

    fun insertChat(chatData: ChatData): Single<Long> {
        return Single.fromCallable<Long> {
            val insertId = chatDao.insertChat(chatData)
            // A null id skips the cache and the event, and the Single yields -1.
            if (insertId != null) {
                // A cached chat with the same type and participants is replaced, not duplicated.
                getChatFromCache(chatData)?.apply { chats.remove(this) }

                // The cache keeps a copy carrying the database id, and subscribers get a further
                // copy, so their changes never reach the cached object.
                val newChatData = chatData.copy()
                newChatData.id = insertId
                chats.add(newChatData)
                observableChatAdded.onNext(listOf(newChatData.copy()))
            }
            return@fromCallable insertId ?: -1
        }
    }

    private fun getChatFromCache(chatData: ChatData): ChatData? {
        // Chats are matched by type and participants rather than by id; the first match wins.
        return chats.firstOrNull { it.type == chatData.type && it.participants == chatData.participants }
    }

    fun insertRoom(chatRoom: ChatRoom): Single<Long> {
        return Single.fromCallable<Long> {
            val insertId = roomDao.insertRoom(chatRoom)
            if (insertId != null) {
                // Rooms are keyed by chatKey, so a reinserted key replaces the cached room.
                rooms.firstOrNull { it.chatKey == chatRoom.chatKey }?.apply { rooms.remove(this) }
                val newChatRoom = chatRoom.copy()
                newChatRoom.id = insertId
                rooms.add(newChatRoom)
                observableChatRoomAdded.onNext(listOf(newChatRoom.copy()))
            }
            return@fromCallable insertId ?: -1
        }
    }

    fun deleteChat(chatData: ChatData): Single<Int> {
        return Single.fromCallable<Int> {
            val chatCount = chatDao.deleteChat(chatData)
            getChatFromCache(chatData)?.apply { chats.remove(this) }
            // The event fires even when the DAO deleted nothing, and it carries the caller's
            // object rather than the cached one.
            observableChatDeleted.onNext(listOf(chatData))

            return@fromCallable chatCount
        }
    }

    fun deleteRoom(chatRoom: ChatRoom): Single<Int> {
        return Single.fromCallable<Int> {
            val roomCount = roomDao.deleteRoom(chatRoom)
            rooms.firstOrNull { it.chatKey == chatRoom.chatKey }?.apply { rooms.remove(this) }
            observableChatRoomDelete.onNext(listOf(chatRoom))
            return@fromCallable roomCount
        }
    }

    fun getAllChats() : Single<List<ChatData>> {
        return Single.fromCallable<List<ChatData>> {
            // Sorting returns a new list with the newest first and leaves the cache unordered.
            chats.sortedByDescending { it.modificationTime }
        }
    }

    fun getAllRooms() : Single<List<ChatRoom>> {
        return Single.fromCallable<List<ChatRoom>> {
            rooms.filter { it.type == ChatType.CHAT_ROOM.typeId.toLong() }
                    .sortedByDescending { it.modTime }
        }
    }

    fun getChat(id: Long): Maybe<ChatData> {
        return Maybe.fromCallable<ChatData> {
            // A null result makes the Maybe complete empty instead of emitting.
            chats.firstOrNull { it.id == id }
        }
    }

    fun getRoom(id: Long): Maybe<ChatRoom> {
        return Maybe.fromCallable<ChatRoom> {
            rooms.firstOrNull { it.id == id }
        }
    }

    fun getRoomByJid(jid: Jid): Maybe<ChatRoom> {
        return Maybe.fromCallable<ChatRoom> {
            rooms.firstOrNull { it.chatKey == jid }
        }
    }

    fun updateChat(chatData: ChatData) {
        imExecutorService.execute {
            // The lookup runs before the DAO write, and the chat is added even when nothing was
            // cached.
            val cachedChat = getChatFromCache(chatData)
            chatDao.updateChat(chatData)
            cachedChat?.apply { chats.remove(this) }
            chats.add(chatData.copy())
            observableChatChanged.onNext(listOf(chatData.copy()))
        }
    }

    @SuppressLint("CheckResult")
    fun updateChatRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            val cachedRoom = rooms.firstOrNull { it.chatKey == chatRoom.chatKey }
            // A room equal to its cached entry skips the DAO write, yet a change event is still
            // emitted below.
            if (cachedRoom == null || cachedRoom != chatRoom) {
                roomDao.updateChatRoom(chatRoom)
                if (cachedRoom != null && cachedRoom != chatRoom) {
                    rooms.remove(cachedRoom)
                }
                rooms.add(chatRoom.copy())
            }
            observableChatRoomChanged.onNext(listOf(chatRoom.copy()))
        }
    }

    /**
     * The cached object is changed in place and only moves forward; with a cached modTime of 100,
     * a call with 90 changes nothing, while a call with 120 stores 120, writes it and emits.
     */
    fun updateChatTime(modTime: Long, chatId: Long, type: ChatType) {
        if (type == ChatType.CHAT_ROOM) {
            rooms.firstOrNull{ it.id == chatId }?.let {
                if (it.modTime < modTime) {
                    it.modTime = modTime
                    roomDao.updateChatRoom(it)
                    observableChatRoomChanged.onNext(listOf(it.copy()))
                }
            }
        }  else {
            chats.firstOrNull{ it.id == chatId && it.type == type }?.let {
                if (it.modificationTime < modTime) {
                    it.modificationTime = modTime
                    chatDao.updateChat(it)
                    observableChatChanged.onNext(listOf(it.copy()))
                }
            }
        }
    }

    /**
     * Checks only the cache, so it returns false before reload has delivered the rooms.
     */
    fun roomsContainsJid(jid: Jid): Boolean {
        return rooms.any { it.chatKey == jid }
    }
}
