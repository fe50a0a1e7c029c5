/*
 * Manages XMPP multi-user chat rooms by linking SDK chat objects in ChatRoomCache with ChatRoom
 * rows in ChatRepo. Public entry points queue their work on imExecutorService, where the SDK calls
 * and repository writes happen. SDK events come back through ChatRoomMultiUserChatHandler and its
 * runnables, which read and change the internal maps directly: tempMessages, serviceForAccount,
 * waitingForInfo and mapOfParticipantsPerRoom. A connect first tears down the account's state,
 * then queues AccountConnectedRunnable. Once the service is reported available, serverside join
 * data is applied, and room state changes and debounced participant merges are published to
 * subscribers or written to stored rooms.
 */
package com.lanvino.common.controller.im.chatroom

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApi
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmppgroup.CollabChatInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.Xmppmultiuserchat

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

// The domain is used without its port
val XmppAccount.userAtDomain: String
    get() {
        return this.settings.username + "@" + ImpsUtils.removePortFromDomain(this.settings.domain)
    }

/**
 * Builds the same user@domain key as the XmppAccount form, from stored settings, so it can be
 * compared with ChatRoom.accountId and with SDK accounts in getXmppAccount.
 */
val Account.userAtDomain: String
    get() {
        return (
                getStr(EAccountSetting.UserName) + "@" + ImpsUtils.removePortFromDomain(getStr(EAccountSetting.Domain))
        )
    }

/**
 * Only the userAtDomain parts are compared, so two Jids that differ in any other part still count
 * as the same room.
 */
fun ChatRoom.hasSameChatKey(jid: Jid):Boolean{
    return this.chatKey.userAtDomain == jid.userAtDomain
}

fun ChatRoom.getChatRoomInviteLink():String{
    // Uri.encode leaves '/' and ':' unescaped in the room name; for example the name "a b/c"
    // becomes roomName=a%20b/c.
    return "pcr://${this.chatKey}/join?roomName=${Uri.encode(this.name,"/:")}"
}

const val EMPTY_DOMAIN = ""

class ChatRoomApiImpl(
    val chatApi: ChatApi,
    val chatRepo: ChatRepo,
    val context: Context,
    private val accountController: IAccounts,
    val imExecutorService: ScheduledExecutorService
) : ChatRoomApi {
    internal val TAG = "ChatRoomApi"
    /**
     * Maps room keys to SDK chat objects and their cache state; most operations below look the
     * chat up here and do nothing when it is missing.
     */
    internal val cache: ChatRoomCache = ChatRoomCache()
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Keyed by the id that XmppMultiUserChat.sendMessage returns; the send success and failure
     * runnables look the message up by the event's message field before storing it.
     */
    internal val tempMessages: MutableMap<Int, Message> = mutableMapOf()
    /**
     * Server message ids of messages stored by SendMessageSuccessRunnable.
     */
    internal val alreadySavedMessages: MutableList<String> = mutableListOf()
    /**
     * Accounts removed on disconnect; used to find the account of newly added rooms and to refresh
     * room lists in updateRoomList.
     */
    internal val activeAccounts: MutableSet<XmppAccount> = mutableSetOf()
    /**
     * One join-sync API per account; it is destroyed and removed in accountDisconnected together
     * with its entry in syncDisposables.
     */
    internal val joinedRoomSyncApis: MutableMap<XmppAccount, JoinedRoomSyncApi> = mutableMapOf()
    internal val syncDisposables: MutableMap<XmppAccount, Disposable> = mutableMapOf()
    /**
     * Key is the account's userAtDomain, value is the service name from
     * ServiceAvailabilityRunnable; having a key is what isServiceAvailable, isGroupChatCapable,
     * forceOffline and initCollabSync test.
     */
    internal val serviceForAccount: HashMap<String, String> = HashMap()
    /**
     * Per-account queue of room Jids; getRoomInfos takes one from the head on each tick.
     */
    internal val waitingForInfo: MutableMap<XmppAccount, MutableList<Jid>> = mutableMapOf()
    private val roomInfoDisposables: MutableMap<XmppAccount, Disposable> = mutableMapOf()
    internal val errorEventObservable: Subject<ChatRoomErrorEvent> = PublishSubject.create()
    override val onErrorEventObservable: Subject<ChatRoomErrorEvent> = errorEventObservable

    private val roomStateObservable: Subject<ChatRoomStateEvent> = PublishSubject.create()

    override val onChatRoomStateObservable: Subject<ChatRoomStateEvent> = roomStateObservable
    /**
     * Emits the room names after each room list is retrieved.
     */
    internal val roomListChangedObserver: Subject<List<String>> = PublishSubject.create()
    internal val serviceAvailabilityObservable: Subject<Set<String>> = PublishSubject.create()
    override val onServiceAvailabilityObservable: Subject<Set<String>> =
        serviceAvailabilityObservable
    internal val joinedRoomsToSync: MutableList<JoinedRoomData> = mutableListOf()
    /**
     * Room Jid to numeric key to participants; the debounced merge in init reads keys 0 to 5, and
     * joinSyncedRooms writes the room creator under key 3.
     */
    internal val mapOfParticipantsPerRoom: MutableMap<Jid, MutableMap<Int, MutableSet<Participant>>> = mutableMapOf()
    /**
     * Only the emission matters, not its value: each one restarts the debounce that leads to the
     * participant merge.
     */
    internal val participantChangedObservable: Subject<Int> = PublishSubject.create()
    val handler: XmppMultiUserChatHandler =
        ChatRoomMultiUserChatHandler(this)

    override val chatHandler: XmppMultiUserChatHandler
        get() = handler


    /**
     * Set to true by updateRoomList(true); RoomListRetrievedRunnable queues room info requests
     * only while it is true, then resets it to false.
     */
    var downloadRoomInfos = HashMap<XmppAccount, Boolean>()
    /**
     * Join data for an account held until its service is known; ServiceAvailabilityRunnable
     * applies it through applyServerData.
     */
    internal val pendingRoomSyncing: MutableMap<XmppAccount, MutableList<JoinedRoomData>> = mutableMapOf()


    init {
        // For each room added to the repository, a local status message is stored unless the user
        // owns the room or it is collab. isRead is true only if the join time is before the last
        // viewed time from the account's sync API. For example, joinTime 1000 and last viewed 2000
        // gives READ. With no active account the message is unread, and with no sync API the
        // fallback is 0, so a non-negative join time is unread.
        disposables.add(
            chatRepo.onRoomAddedObservable
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe({ rooms ->
                    Log.d(TAG, "rooms created")
                    rooms.forEach { chatRoom ->
                        val createdLocally =
                            System.currentTimeMillis()
                        val account = activeAccounts.find {
                            it.userAtDomain == chatRoom.accountId
                        }
                        val isRead = if (account != null) {
                            chatRoom.joinTime < joinedRoomSyncApis[account]?.getLastViewedMessageTimeInMs(chatRoom.chatKey)
                                ?: 0L
                        } else {
                            false
                        }
                        if (!chatRoom.isUserOwner && !chatRoom.isCollab) {
                            Log.d(TAG, "Local message added: " + chatRoom.name + " public: " + chatRoom.publicRoom)
                            // Public rooms get the LOCAL_JOINED prefix and all other rooms get
                            // LOCAL_INVITED, followed by the room's account id.
                            val text = if (chatRoom.publicRoom) {
                                "LOCAL_JOINED|" + chatRoom.accountId
                            } else {
                                "LOCAL_INVITED|" + chatRoom.accountId
                            }

                            val localMessage =
                                Message(
                                    chatId = chatRoom.id,
                                    text = text,
                                    status = 20,
                                    creationTime = chatRoom.joinTime,
                                    modificationTime = chatRoom.joinTime,
                                    externalId = createdLocally.toString(),
                                    readState = if (isRead) MessageReadState.READ else MessageReadState.UNREAD_NOT_SWIPED
                                )

                            chatRepo.addMessage(localMessage)
                        }
                    }
                }, {}))

        // Dropping the cache entry for each deleted row stops later lookups by that key from
        // finding the old SDK chat.
        disposables.add(
            chatRepo.onRoomDeletedObservable
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe({ rooms ->
                    rooms.forEach { chatRoom ->
                        cache.deleteChatRoom(chatRoom.chatKey)
                    }
                }, {}))


        // A burst of participant events collapses into one pass once 1 s passes with no new
        // emission. Each pass rewrites every public room that has an entry in
        // mapOfParticipantsPerRoom.
        disposables.add(
            participantChangedObservable
                .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe({
                    mapOfParticipantsPerRoom.forEach { (key, value) ->
                        var chatRoom = chatRepo.getChatRoomByJid(key)
                        // Rooms joined from the server list or from sync are not stored yet, so
                        // the merge falls back to the unsaved room kept in the cache item.
                        if (chatRoom == null) {
                            chatRoom = cache.getChatRoomCacheItem(key)?.notSavedchatRoom
                        }

                        chatRoom?.let { chatRoom ->
                            if (chatRoom.publicRoom) {
                                // Key 3 entries are added to the owners. Members are replaced by
                                // the key 2 set if there is one, otherwise by the union of keys 4,
                                // 5, 0 and 1. For example, {2:{a}, 4:{b}} gives members {a}, and
                                // {4:{b}, 0:{c}} gives {b, c}.
                                chatRoom.owners.addAll(ParticipantsSet(value[3] ?: ParticipantsSet()))
                                chatRoom.members = ParticipantsSet(value[2] ?: (
                                        (value[4] ?: ParticipantsSet()) +
                                                (value[5] ?: ParticipantsSet()) +
                                                (value[0] ?: ParticipantsSet()) +
                                                (value[1] ?: ParticipantsSet())))
                                chatRepo.updateChatRoom(chatRoom)
                            }
                        }
                    }
                }, {
                    CrashInDebug.with(TAG, (it))
                }))
    }

    /**
     * accountDisconnected runs on the caller's thread. After it, the cache clear and then
     * AccountConnectedRunnable are queued on imExecutorService, in that order, so a reconnect
     * starts without the previous session's sync API, service entry or cached chats.
     */
    override fun accountConnected(xmppAccount: XmppAccount) {
        accountDisconnected(xmppAccount)
        clearCacheForAccount(xmppAccount)
        imExecutorService.execute(
            AccountConnectedRunnable(
                this, xmppAccount
            )
        )
    }

    /**
     * Runs on the caller's thread. After the account's service entry is removed, the remaining
     * keys are published, so observers stop treating this account as group-chat capable.
     */
    override fun accountDisconnected(xmppAccount: XmppAccount) {
        Log.d(TAG, "accountDisconnected " + xmppAccount.userAtDomain)
        activeAccounts.remove(xmppAccount)

        joinedRoomSyncApis[xmppAccount]?.destroy()
        joinedRoomSyncApis.remove(xmppAccount)
        syncDisposables.remove(xmppAccount)?.dispose()
        serviceForAccount.remove(xmppAccount.userAtDomain)
        serviceAvailabilityObservable.onNext(serviceForAccount.keys)
    }

    /**
     * Does nothing when the room's account is not registered. The join passes the since: string
     * from getLastMessageDateString, so history is asked for only from the last stored message on.
     * The chat is then cached with the room and marked JOINED_WAITING_FOR_SYNC.
     */
    override fun createRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            getXmppAccount(chatRoom.accountId)?.let { xmppAccount ->
                XmppApiMultiUserChat.get(xmppAccount).createChat(EMPTY_DOMAIN)?.let { chat ->
                    chat.join(false, true, xmppAccount.settings.username, "",
                        getLastMessageDateString(chatRoom), arrayListOf()
                    )
                    Log.d(TAG, "requestingConfiguration")
                    chat.requestConfigurations()
                    cache.add(chat, chatRoom)
                    cache.setState(chat, ChatRoomCacheState.JOINED_WAITING_FOR_SYNC)
                }
            }
        }
    }

    /**
     * Acts only when the room is both cached and stored and its account has a service entry. It
     * then drops the cache entry and stores the room as OFFLINE.
     */
    override fun forceOffline(jid: Jid) {
        imExecutorService.execute {
            Log.d(TAG, "OnLocalUserLeft ${jid.userAtDomain}}")
            cache.getXmppChat(jid)?.let { chat ->
                chatRepo.getChatRoomByJid(jid)?.let { chatRoom ->
                    if (serviceForAccount.containsKey(chatRoom.accountId)) {
                        cache.remove(chat)
                        chatRoom.state = ChatRoomState.OFFLINE
                        chatRepo.updateChatRoom(chatRoom)
                    }
                }
            }
        }
    }

    /**
     * The Single runs initCollabSync on imExecutorService. It emits the room's row id, or -1 when
     * setup waits for the account's service.
     */
    override fun initCollabChat(chatKey: Jid, username: String, password: String, account: XmppAccount): Single<Long> {
        return Single.fromCallable {
            return@fromCallable initCollabSync(chatKey, username, password, account)
        }.subscribeOn(Schedulers.from(imExecutorService))
    }

    /**
     * Registers roomId as collab in the cache first, so the flag is set before any of the early
     * returns below.
     */
    private fun initCollabSync(roomId: Jid, username: String, password: String, account: XmppAccount): Long {
        cache.addAsCollabChat(roomId)
        var chatRoom = chatRepo.getChatRoomByJid(roomId)
        val xmppChat: XmppMultiUserChat? = cache.getChatRoomCacheItem(roomId)?.xmppChat

        // Already joined and stored: the existing row id is returned and nothing is rejoined.
        if (chatRoom != null && xmppChat != null) {
            return chatRoom.id
        }

        // Without a service entry the request goes to the waiting list and -1 is returned.
        // ServiceAvailabilityRunnable replays that list after it adds the service entry.
        if (serviceForAccount[account.userAtDomain] == null) {
            cache.addToCollabWaitingList(CollabChatInfo(roomId, username, password, account))
            return -1
        }

        if (xmppChat == null) {
            // A stored row without a cached chat is deleted, so a new collab row is inserted
            // below.
            chatRoom?.let {
                chatRepo.deleteChatRoom(it)
                chatRoom = null
            }

            val chat = XmppApiMultiUserChat.get(account).createChat(roomId.userAtDomain)
            val items = arrayListOf<Xmppmultiuserchat.XmppMultiUserChatHistoryItem>()
            // collab rooms are joined without history
            chat?.join(true, true, username, "", "since:0", items)
            cache.add(chat, roomId, true)
            setChatRoomState(roomId, ChatRoomCacheState.JOINED_NOT_SYNCABLE)
            chat?.requestConfigurations()
            Log.d(TAG, "initCollabChat: chat added: " + roomId)
        }

        // Returns the kept row's id, otherwise inserts a new GROUPCHAT_COLLAB row for the account
        // and blocks until its id is available.
        return chatRoom?.id ?: chatRepo.addChatRoom(
            ChatRoom(
                chatType = ChatType.GROUPCHAT_COLLAB.typeId,
                chatKey = roomId,
                name = "Vccs Room",
                accountId = account.userAtDomain
            )
        ).blockingGet()
    }

    internal fun setChatRoomState(roomId: Jid, state: ChatRoomCacheState) {
        val stateEvent = ChatRoomStateEvent(roomId, state)
        // The cache is updated before the event is emitted, so subscribers that query the cache
        // see the new state.
        cache.setState(stateEvent)
        Log.d(TAG, "Room " + roomId + " state changed: " + state.name)
        roomStateObservable.onNext(stateEvent)
    }


    override fun isGroupChatCapable(buddyKey: String): Boolean {
        // Takes the account part of the buddy key and strips its port, then checks it against
        // serviceForAccount keys.
        val account = ImpsUtils.removePortFromDomain(BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey))
        return serviceForAccount.containsKey(account)
    }

    override fun isChatRoomActive(chatKey: Jid): Boolean {
        return cache.joined(chatKey)
    }

    override fun isServiceAvailable(userAtDomain: String): Boolean {
        return serviceForAccount.containsKey(userAtDomain)
    }

    override fun isServiceAvailableForAnyAccount(): Boolean {
        return serviceForAccount.isNotEmpty()
    }

    private fun getXmppAccount(accId: String): XmppAccount? {
        val accounts = accountController.getAccounts(AccountsFilter.XMPP)
        // Only accounts in the Registered state match; callers skip their work when this is null.
        return accounts.find { acc -> acc.userAtDomain == accId && acc.state == ERegistrationState.Registered }?.sdkXmppAccount
    }

    override fun sendMessage(chatRoom: ChatRoom, message: String) {
        imExecutorService.execute {
            // -1 means the room is not cached. Otherwise the SDK's return value becomes the key of
            // the pending message in tempMessages, and the message is stored only by the send
            // success or failure runnable.
            val result = cache.getXmppChat(chatRoom.chatKey)?.sendMessage(message, "") ?: -1
            if (result == -1) {
                Log.d(TAG, "sendMessage: Chat room not found in cache")
                return@execute
            }
            val currentTime = Date().time
            val tempMessage = Message(
                chatId = chatRoom.id,
                text = message,
                creationTime = currentTime,
                modificationTime = currentTime,
                remoteAddress = chatRoom.chatKey.fullJid,
                status = 1,
                chatType = if (chatRoom.isCollab) ChatType.GROUPCHAT_COLLAB else ChatType.CHAT_ROOM
            )
            tempMessages.put(result, tempMessage)
        }
    }

    /**
     * For each server join entry that is not cached or not joined, an existing stored room is
     * reused or a new one is built. Sync values are copied in, with times multiplied by 1000 to
     * match the millisecond fields; for example, joinTime 1700 becomes 1700000. The room is kept
     * unsaved in the cache as WAITING_TO_JOIN_FROM_SYNC and its room info is requested. Rooms that
     * are already joined only have their stored row corrected.
     */
    private fun joinSyncedRooms(activeJoinedRoom: List<JoinedRoomData>, account: XmppAccount) {
        val chat = XmppApiMultiUserChat.get(account)
        val rooms = chatRepo.getAllChatRooms().blockingGet()
        val chatKeys = rooms.map { chatRoom -> chatRoom.chatKey }
        activeJoinedRoom.forEach { roomData ->
            Log.d(TAG, "Cached in sync: " + roomData.roomJid)
            if (cache.getXmppChat(roomData.roomJid) == null || !cache.joined(roomData.roomJid)) {
                Log.d(TAG, "Joining room from sync: " + roomData.roomJid + " join time: " + roomData.joinTime)
                // The second value of the pair records whether the room was already stored.
                val chatRoom = if (!chatKeys.contains(roomData.roomJid)) {
                    ChatRoom(
                        chatType = ChatType.CHAT_ROOM.typeId,
                        chatKey = roomData.roomJid,
                        accountId = chat.account.userAtDomain,
                        creationTime = roomData.joinTime * 1000,
                        modTime = roomData.joinTime * 1000
                    ) to false
                } else {
                    rooms.first { it.hasSameChatKey(roomData.roomJid) } to true
                }
                val room = chatRoom.first
                // For private rooms with a known creator, the creator becomes the only owner and
                // is also recorded under key 3 of the participant map before a merge is triggered.
                if (roomData.roomCreator.isNotEmpty() && !room.publicRoom) {
                    val owner = Participant(
                        roomData.roomCreator,
                        Participant.EParticipantType.XMPP,
                        account.userAtDomain
                    )
                    mapOfParticipantsPerRoom.getOrPut(room.chatKey) { mutableMapOf() }
                            .getOrPut(3) { ParticipantsSet() }
                            .add(owner)
                    room.owners = ParticipantsSet(listOf(owner))
                    participantChangedObservable.onNext(1)
                }
                room.joinTime = roomData.joinTime * 1000
                room.modTime = Math.max(roomData.joinTime * 1000, room.modTime)
                // The creation time is filled in only when it is still zero and the user owns the
                // room.
                if (room.creationTime == 0L && room.isUserOwner) {
                    room.creationTime = roomData.joinTime * 1000
                }
                room.lastViewedMessage = roomData.lastViewed * 1000
                if (roomData.roomName.isNotEmpty()) {
                    room.name = roomData.roomName
                }
                val multiUserChat = getMultiUserChat(room.chatKey, chat)
                multiUserChat?.let { xmppChat ->
                    cache.add(xmppChat, room.chatKey)
                    setChatRoomState(room.chatKey, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC)
                    cache.getChatRoomCacheItem(xmppChat)?.notSavedchatRoom = room
                    xmppChat.getRoomInfo()
                    Log.d(
                        TAG,
                        "Planning to Join to room ${room.chatKey} with string: ${getLastMessageDateString(room)}"
                    )
                }
            } else {
                val chatRoom =
                    rooms.firstOrNull { it.hasSameChatKey(roomData.roomJid) }
                chatRoom?.let { room ->
                    val creator =
                        if (roomData.roomCreator.isNotEmpty()) ParticipantsSet(
                            BuddyKeyUtils.getNewBuddyKey(
                                Participant.EParticipantType.XMPP,
                                account.userAtDomain,
                                roomData.roomCreator
                            )
                        ) else ParticipantsSet()
                    // Owners are compared through the string form of the two ParticipantsSets. The
                    // row is written only when the owner of a private room, the join time or a
                    // non-empty name differs.
                    if ((room.owners.toString() != creator.toString() && !room.publicRoom) || room.joinTime != roomData.joinTime * 1000L
                        || (roomData.roomName.isNotEmpty() && room.name != roomData.roomName)) {
                        if (!room.publicRoom) {
                            room.owners = creator
                        }

                        room.joinTime = roomData.joinTime * 1000
                        room.modTime = Math.max(roomData.joinTime * 1000, room.modTime)
                        if (roomData.roomName.isNotEmpty()) {
                            room.name = roomData.roomName
                        }
                        chatRepo.updateChatRoom(room)
                    }
                    if (room.lastViewedMessage < roomData.lastViewed * 1000) {
                        room.lastViewedMessage = roomData.lastViewed * 1000
                    }
                }
            }
        }
    }

    private fun leaveNonSyncedRooms(activeJoinedRoom: List<JoinedRoomData>) {
        val rooms = chatRepo.getAllChatRooms().blockingGet()

        rooms.forEach { room ->
            val found = activeJoinedRoom.find { room.hasSameChatKey(it.roomJid) }
            // Every stored non-collab room missing from the sync list is left and deleted.
            if (found == null && !room.isCollab) {
                leaveRoomLocally(room)
            }
        }
    }

    /**
     * Public rooms that chatRepo.roomInTheServerList does not report are set to OFFLINE. Rooms
     * that are already OFFLINE are not rewritten.
     */
    internal fun markPublicRoomsNotOnServerAsOffline() {
        val rooms = chatRepo.getAllChatRooms().blockingGet()

        rooms.forEach { chatRoom ->
            if (chatRoom.publicRoom && !chatRepo.roomInTheServerList(chatRoom.chatKey) && chatRoom.state != ChatRoomState.OFFLINE) {
                chatRoom.state = ChatRoomState.OFFLINE
                chatRepo.updateChatRoom(chatRoom)
            }
        }
    }

    /**
     * Converts the last message's creation time from milliseconds to whole seconds. For example,
     * 5999 becomes "since:5", and a room with no messages gives "since:0".
     */
    internal fun getLastMessageDateString(chatRoom: ChatRoom): String {
        val message = chatRepo.getLastMessageForChatRoom(chatRoom.id).blockingGet()

        return "since:${(((message?.creationTime) ?: 0L)) / 1000}"
    }

    override fun inviteMembers(chatRoom: ChatRoom) {
        // Invitations are sent only when the room's chat is cached.
        imExecutorService.execute {
            cache.getXmppChat(chatRoom.chatKey)?.let { xmppMultiUserChat ->
                inviteUninvited(chatRoom, xmppMultiUserChat)
            }
        }
    }

    /**
     * The row is stored even if the room is not cached. Only a cached chat gets a configuration
     * request and a subject change.
     */
    override fun updateRoomDetails(chatRoom: ChatRoom) {
        imExecutorService.execute {
            chatRepo.updateChatRoom(chatRoom)
            cache.getXmppChat(chatRoom.chatKey)?.let { xmppMultiUserChat ->
                run {
                    xmppMultiUserChat.requestConfigurations()
                    updateTopic(chatRoom.topic, xmppMultiUserChat)
                }
            }
        }
    }

    private fun updateTopic(topic: String, chat: XmppMultiUserChat) {
        // An empty topic is sent as a single space, so an empty subject is never passed to
        // changeSubject.
        topic.isEmpty().let {
            if (topic.isEmpty()) chat.changeSubject(" ") else chat.changeSubject(
                topic
            )
        }
    }

    override fun removeMember(chatRoom: ChatRoom, participant: Participant) {
        imExecutorService.execute {
            cache.getXmppChat(chatRoom.chatKey)?.let { xmppMultiUserChat ->
                run {
                    // Sets affiliation 0 for the participant's address; nothing happens if the
                    // room is not cached.
                    xmppMultiUserChat.changeJidAffiliation(
                        participant.remoteAddress,
                        0,
                        ""
                    )
                }
            }
        }
    }

    override fun clearCacheForAccount(account: XmppAccount) {
        Log.d(TAG, "ClearCacheForAccount " + account.userAtDomain)
        // The log is written at once; the cache is cleared later on imExecutorService.
        imExecutorService.execute { cache.clearCacheForAccount(account) }
    }

    /**
     * Reuses the cached chat for the key or creates one, caches it under chatKey, and then
     * requests its room info from the server.
     */
    fun getRoomInfo(api: XmppApiMultiUserChat, chatKey: Jid) {
        Log.d(TAG, "getRoomInfo: $chatKey ")
        val chat = getMultiUserChat(chatKey, api)
        cache.add(chat, chatKey)
        chat.getRoomInfo()
    }

    /**
     * Runs on the caller's thread, and does nothing when the account is not registered.
     */
    override fun getRoomInfo(accId: String, jid: Jid) {
        getXmppAccount(accId)?.let { it ->
            XmppApiMultiUserChat.get(it).let { multiUserChat ->
                if (multiUserChat != null) {
                    getRoomInfo(multiUserChat, jid)
                }
            }
        }
    }

    /**
     * Returns true only if the room is cached; the list request itself is queued on
     * imExecutorService.
     */
    override fun requestMembersList(chatRoom: ChatRoom): Boolean {
        cache.getXmppChat(chatRoom.chatKey)?.let { xmppMultiUserChat ->
            requestMemberList(xmppMultiUserChat, chatRoom.chatKey)
            return true
        }
        return false
    }

    @SuppressLint("CheckResult")
    override fun joinRooms(roomsJid: List<LocalRoomInfo>, account: XmppAccount) {
        // All rooms in one call share a single join time. Each one is built as a public room, kept
        // unsaved in the cache as WAITING_TO_JOIN, and has its room info requested. No row is
        // stored here.
        imExecutorService.execute {
            val chat = XmppApiMultiUserChat.get(account)
            val joinTime = System.currentTimeMillis()
            roomsJid.forEach { roomInfo: LocalRoomInfo ->
                val chatRoom = ChatRoom(
                    chatType = ChatType.CHAT_ROOM.typeId,
                    chatKey = roomInfo.jid,
                    name = roomInfo.name,
                    publicRoom = true,
                    accountId = account.userAtDomain,
                    joinTime = joinTime,
                    modTime = joinTime
                )

                val multiUserChat = getMultiUserChat(chatRoom.chatKey, chat)
                multiUserChat?.let { xmppChat ->
                    cache.add(xmppChat, chatRoom.chatKey)
                    setChatRoomState(chatRoom.chatKey, ChatRoomCacheState.WAITING_TO_JOIN)

                    cache.getChatRoomCacheItem(xmppChat)?.notSavedchatRoom = chatRoom
                    xmppChat.getRoomInfo()
                    Log.d(
                        TAG,
                        "Planning to Join to room ${chatRoom.chatKey} with string: ${getLastMessageDateString(
                            chatRoom
                        )}"
                    )
                }
            }
        }
    }

    // reuses the cached chat for the room, otherwise creates a new one
    private fun getMultiUserChat(
        chatRoomKey: Jid,
        api: XmppApiMultiUserChat
    ) = cache.getXmppChat(chatRoomKey) ?: api.createChat(chatRoomKey.userAtDomain)

    /**
     * An owner destroys the room. A non-owner that has not left already drops its own affiliation
     * and then leaves. The chat is uncached and removed from the account's join sync. The row is
     * deleted even when the room was not cached.
     */
    override fun deleteRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            cache.getXmppChat(chatRoom.chatKey)?.let { xmppMultiUserChat ->
                if (chatRoom.isUserOwner) {
                    xmppMultiUserChat.destroy("", "", "")
                } else if (!cache.isLeft(chatRoom.chatKey)) {
                    xmppMultiUserChat.changeJidAffiliation(
                        xmppMultiUserChat.api.account.userAtDomain,
                        0,
                        ""
                    )
                    xmppMultiUserChat.leave("")
                }
                cache.remove(xmppMultiUserChat)
                joinedRoomSyncApis[xmppMultiUserChat.api.account]?.removeJoinedRoom(
                    JoinedRoomData(
                        chatRoom.chatKey
                    )
                )
            }

            chatRepo.deleteChatRoom(chatRoom)
        }
    }

    /**
     * Leaves and uncaches the collab chat if it is cached, then deletes the stored row if there is
     * one; either step is skipped on its own when nothing is found.
     */
    override fun deleteCollabChatRoom(jid: Jid) {
        imExecutorService.execute {
            cache.getXmppChat(jid)?.let { xmppChat ->
                xmppChat.leave("")
                cache.remove(xmppChat)
            }

            chatRepo.getChatRoomByJid(jid)?.let { chatRoom ->
                chatRepo.deleteChatRoom(chatRoom)
            }
        }
    }

    override fun leaveRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            // leaveRoomLocally only changes the cache state and does not remove the entry, so
            // removeFromSync can still find the chat and its account afterwards; swapping the two
            // calls would not change that.
            leaveRoomLocally(chatRoom)
            removeFromSync(chatRoom)
        }
    }

    /**
     * Owners leave without changing affiliation; non-owners drop their own affiliation first. The
     * leave is skipped if the cache already marks the room as left. The row is deleted whether or
     * not the room is cached.
     */
    private fun leaveRoomLocally(chatRoom: ChatRoom) {
        cache.getXmppChat(chatRoom.chatKey)?.let { xmppMultiUserChat ->
            if (!cache.isLeft(chatRoom.chatKey)) {
                if (!chatRoom.isUserOwner) {
                    xmppMultiUserChat.changeJidAffiliation(
                        xmppMultiUserChat.api.account.userAtDomain,
                        0,
                        ""
                    )
                }
                xmppMultiUserChat.leave("")
            }
            cache.setState(xmppMultiUserChat, ChatRoomCacheState.NOT_IN_CHAT_ROOM)
        }
        chatRepo.deleteChatRoom(chatRoom)
    }

    private fun removeFromSync(chatRoom: ChatRoom) {
        cache.getXmppChat(chatRoom.chatKey)?.let { xmppMultiUserChat ->
            joinedRoomSyncApis[xmppMultiUserChat.api.account]?.removeJoinedRoom(
                JoinedRoomData(
                    chatRoom.chatKey
                )
            )
        }
    }

    /**
     * Queued on imExecutorService; the request passes the list type 4 to the SDK.
     */
    internal fun requestMemberList(xmppRoom: XmppMultiUserChat, chatKey: Jid) {
        imExecutorService.execute {
            Log.d(
                TAG,
                "requestMemberList ${chatKey.userAtDomain} in cache: ${cache.getChatKeyByChat(
                    xmppRoom
                )}"
            )
            xmppRoom.requestList(4)
        }
    }

    /**
     * Runs in order: joins or updates the rooms the server lists, then leaves stored rooms of this
     * account that it does not list, then marks messages read.
     */
    internal fun applyServerData(activeJoinedRoom: List<JoinedRoomData>, xmppAccount: XmppAccount) {
        joinSyncedRooms(activeJoinedRoom, xmppAccount)
        // Rooms of other accounts are added to the list, so only rooms of this account can be left.
        leaveNonSyncedRooms(activeJoinedRoom + chatRepo.getAllChatRooms().blockingGet()
            .filter { it.accountId != xmppAccount.userAtDomain }
            .map { JoinedRoomData(it.chatKey) })
        markMessagesRead(activeJoinedRoom)
    }

    /**
     * For each entry, the stored message whose externalId equals lastViewedMsgId marks its own
     * room read up to that message's creation time; entries with no matching message are skipped.
     */
    private fun markMessagesRead(activeJoinedRoom: List<JoinedRoomData>) {
        activeJoinedRoom.forEach {
            val lastReadMessage = chatRepo.getMessageByExternalId(it.lastViewedMsgId)
            lastReadMessage?.let { message ->
                markMessagesReadUpToTimeForChatRoom(message.chatId, message.creationTime)
            }
        }
    }

    internal fun markMessagesReadUpToTimeForChatRoom(chatId: Long, time: Long) {
        // For example, unread messages at times 100, 200 and 300 with time 200 are narrowed to the
        // first two, which are set to READ and stored.
        val unreadMessages =
            chatRepo.getUnreadMessagesForChatRoom(chatId).blockingGet().filter { it.creationTime <= time }

        unreadMessages.forEach {
            it.readState = MessageReadState.READ
        }

        chatRepo.markRead(unreadMessages)
    }

    internal fun updateLocalRoomInfo(jid: Jid, chatRoomState: Xmppmultiuserchat.XmppMultiUserChatRoomState)
    {
        val localRoomInfo = chatRepo.getRoomInfoByJid(jid)
        // Only rooms that already have info stored are touched. Creation text that cannot be
        // parsed gives 0. The info is kept only for a nonzero creation time on a persistent room;
        // in every other case the info row is removed.
        localRoomInfo?.let { roomInfo ->
            roomInfo.creationTime = try {
                formatTZStringDate(chatRoomState.creation).time
            } catch (e: ParseException) {
                0L
            }
            if (roomInfo.creationTime != 0L && chatRoomState.isPersistent) {
                roomInfo.description = chatRoomState.description
                roomInfo.topic = chatRoomState.subject
                roomInfo.anonymousMode =
                    when (chatRoomState.anonymousMode) {
                        // Anonymous mode 1 maps to SEMI_ANONYMOUS, 2 to FULL_ANONYMOUS, and any
                        // other value to NON_ANONYMOUS.
                        1 -> ChatRoomAnonymousMode.SEMI_ANONYMOUS
                        2 -> ChatRoomAnonymousMode.FULL_ANONYMOUS
                        else -> ChatRoomAnonymousMode.NON_ANONYMOUS
                    }
                roomInfo.hasInfo = true
                chatRepo.updateRoomInfo(roomInfo)
            } else {
                chatRepo.removeRoomInfoWithJid(jid)
            }
        }
    }

    internal fun stopGettingRoomInfos(xmppAccount: XmppAccount) {
        roomInfoDisposables[xmppAccount]?.dispose()
    }

    // requests the info of one waiting room every 50 ms
    @SuppressLint("RxDefaultScheduler")
    internal fun getRoomInfos(xmppAccount: XmppAccount) {
        // Each tick removes the head of the account's waiting list and requests that room's info,
        // so 20 queued rooms take about a second. When the list is empty, a tick does nothing, and
        // ticks go on until stopGettingRoomInfos disposes the subscription.
        val disposable =
            Observable.interval(50, TimeUnit.MILLISECONDS, Schedulers.from(imExecutorService))
                .subscribeOn(Schedulers.from(imExecutorService))
                .subscribe({
                    val list = waitingForInfo[xmppAccount]
                    if (!list.isNullOrEmpty()) {
                        val xmppApiMultiUserChat =
                            XmppApiMultiUserChat.get(xmppAccount)
                        getRoomInfo(xmppApiMultiUserChat, list.removeAt(0))
                    }
                }, {})

        roomInfoDisposables[xmppAccount] = disposable
    }


    /**
     * Runs on the io scheduler. For every stored room whose account is registered, it reuses or
     * creates the chat, joins it with the since: string of its last message, and caches it.
     */
    private fun joinPrivateChatRoomsFromStorage() {
        Log.d(TAG, "Join local Chat Rooms")

        disposables.add(
            chatRepo.getAllChatRooms()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ chatRooms ->
                    run {
                        chatRooms.forEach { room: ChatRoom ->
                            getXmppAccount(room.accountId)?.let { xmppAccount ->
                                val xmppApiMultiUserChat =
                                    XmppApiMultiUserChat.get(xmppAccount)
                                val multiUserChat = getMultiUserChat(room.chatKey, xmppApiMultiUserChat)
                                multiUserChat?.let { xmppChat ->
                                    xmppChat.join(
                                        true,
                                        false,
                                        xmppAccount.settings.username,
                                        "",
                                        getLastMessageDateString(room),
                                        arrayListOf()
                                    )
                                    cache.add(xmppChat, room.chatKey)
                                }
                            }
                        }
                    }
                }, { throwable ->
                    Log.e(
                        TAG,
                        "Join private Chat Rooms ERROR!!! ${throwable.localizedMessage}"
                    )
                }))
    }

    override fun updateRoomList(downloadDetails: Boolean) {
        imExecutorService.execute {
            activeAccounts.forEach {
                // The flag is set before the list is requested, so RoomListRetrievedRunnable sees
                // it when it queues room info requests.
                if (downloadDetails) {
                    downloadRoomInfos.put(it, true)
                }
                XmppApiMultiUserChat.get(it)?.getRoomList()
            }
        }
    }

    override fun updateJoinedRooms() {
        // Runs on the caller's thread, across every account that has a sync API.
        joinedRoomSyncApis.forEach { it.value.fetchAndUpdate() }
    }

    internal fun inviteUninvited(chatRoom: ChatRoom, xmppMultiUserChat: XmppMultiUserChat) {
        // Each invited participant who is not yet a member is handled by room type. In a private
        // room the SDK sets affiliation 3 for them; in a public room they are sent the room's
        // invite link as an XMPP message through chatApi. The invited list is then cleared,
        // including anyone skipped as already a member.
        chatRoom.invited.forEach {
            val members = chatRoom.members

            if (!members.containsRemoteAddress(it.remoteAddress)) {
                if (!chatRoom.publicRoom) {
                    Log.d(TAG, "inviting as owner " + it.remoteAddress)
                    xmppMultiUserChat.changeJidAffiliation(
                        it.remoteAddress,
                        3,
                        ""
                    )
                } else {
                    chatApi.sendMessage(ParticipantsSet(setOf(it)), chatRoom.getChatRoomInviteLink(), ChatType.XMPP, "")
                }
                Log.d(TAG, "inviting ${it.remoteAddress}")
            }
        }
        chatRoom.invited.clear()
    }

    private fun formatTZStringDate(stringDate: String): Date {
        // The Z is a literal and the zone is forced to GMT. Input with anything other than Z right
        // after the seconds, such as fractional seconds, throws ParseException, which
        // updateLocalRoomInfo turns into 0.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.parse(stringDate)
    }

    fun getErrorDescFromType(errorType: Int): String {
        // Maps the SDK's numeric error types to names; values outside 0 to 9 are reported as
        // Unknown followed by the number.
        return when (errorType) {
            0 -> "NoError"
            1 -> "PasswordRequired"
            2 -> "UserBanned"
            3 -> "RoomNotFound"
            4 -> "CreationRestricted"
            5 -> "ReservedNicknameRequired"
            6 -> "NotAMember"
            7 -> "NicknameConflict"
            8 -> "MaximumUsersReached"
            9 -> "OtherError"
            else -> "Unknown $errorType"
        }
    }

    override fun reInviteToPrivateRoom(chatRoomId: Long, buddy: XmppBuddy) {
        Log.d(TAG, "reInviteToPrivateRoom $chatRoomId, ${buddy.imAddress}")
        imExecutorService.execute {
            // Nothing happens if the row is gone or the room is not cached. The invite is sent for
            // both room types, but affiliation 3 is set only for a private room; a public room
            // reports through CrashInDebug instead.
            val chatRoom = chatRepo.getChatRoom(chatRoomId) ?: return@execute
            val xmppMultiUserChat = cache.getXmppChat(chatRoom.chatKey)
            xmppMultiUserChat?.let { chat ->
                Log.d(TAG, "inviting as owner " + buddy.imAddress)
                chat.invite(buddy.imAddress, "")
                if (!chatRoom.publicRoom) {
                    chat.changeJidAffiliation(
                        buddy.imAddress,
                        3,
                        ""
                    )
                } else {
                    CrashInDebug.with(TAG, "Reinvite is only for private rooms." )
                }
            }
        }
    }
}
