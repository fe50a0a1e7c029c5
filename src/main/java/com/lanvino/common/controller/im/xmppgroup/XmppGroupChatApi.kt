/*
 * Connects the SDK's XMPP multi-user chat to the app's IM store. Outgoing operations (start a
 * room, send, invite, join a collab room, leave) call XmppMultiUserChat directly, and the SDK's
 * callbacks on this handler turn room events into conversations and messages in imData.
 * XmppGroupChatCache links each SDK chat handle to its room id, participants and conversation id,
 * and almost every path looks there first. A sent message is stored at once under a PENDING_GROUP
 * id and rewritten when the send succeeds or fails. The room's echo of that message is then
 * dropped through alreadySavedMessages. Collab rooms wait in a queue until onServiceAvailability
 * has recorded a MUC service for the account.
 */
package com.lanvino.common.controller.im.xmppgroup

import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmpp.XmppChatInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.Xmppmultiuserchat
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.ScheduledExecutorService

/**
 * The SDK delivers multi-user chat events through the XmppMultiUserChatHandler overrides below.
 * The init block at the end also subscribes to conversation add and remove events from imData, so
 * the store and the cache stay linked in both directions.
 */
class XmppGroupChatApi(private val mChatApi: ChatApi, private val imExecutorService: ScheduledExecutorService, private val imData: IImData) : XmppMultiUserChatHandler {
    /**
     * Holds external ids written by updateMessageIdAndStatus. When the room echoes one of our own
     * messages with a matching id, onMultiUserChatNewMessage removes the id and skips the echo, so
     * the message is not stored a second time. Entries leave the list only when such an echo
     * arrives.
     */
    private val alreadySavedMessages: LinkedList<String> = LinkedList()
    /**
     * Shared lookup between SDK chat handles, room ids and conversation ids. Callers query it by
     * room, by conversation id or by chat object.
     */
    private val cache = XmppGroupChatCache()
    /**
     * Maps an account id (user@domain with the port removed) to the MUC service reported by
     * onServiceAvailability. initCollabSync uses it to decide whether to join now or queue, and
     * isGroupChatCapable uses it as a capability test.
     */
    private val mServerForAccount: MutableMap<String, String> = HashMap()
    /**
     * Owns the two imData subscriptions created in init.
     */
    private val disposables = CompositeDisposable()
    /**
     * Read from mChatApi on every access. A null value makes startNewConversation,
     * onMultiUserChatInvitationReceived and onServiceAvailability return early.
     */
    private val stackManager: SipStackManager?
        get() = mChatApi.stackManager

    /**
     * Creates an ad-hoc room for a participant set. The room's cache key is the serialized
     * participant keys. The real room JID only arrives later in onMultiUserChatReady, which
     * replaces the room id and sends the invitations queued here.
     */
    fun startNewConversation(participants: ParticipantsSet, xmppAccount: XmppAccount): XmppGroupChatInfo? {
        Log.d(TAG, "startNewConversation: ")
        if (stackManager == null) {
            return null
        }
        // Returns null if the SDK cannot create a chat handle. sendMessage treats that as failing
        // to create the room.
        val multiUserChat = XmppApiMultiUserChat.get(xmppAccount).newChat() ?: return null
        val list: MutableList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> = ArrayList()
        Log.d(TAG, "Join MUCRoom")
        val roomId = participants.serializedParticipantKeys
        // An empty room name is passed to join. The "message:20" argument asks for up to 20
        // history items.
        multiUserChat.join("", xmppAccount.settings.username, "", "message:20", list)
        val xmppChatInfo = cache.addXmppGroupChat(roomId, xmppAccount, participants, multiUserChat)
        // Runs after the cache entry exists, so putConversation can take the participants string
        // from it rather than falling back to the room id.
        putConversation(multiUserChat, roomId, ChatType.GROUPCHAT_XMPP.typeId)
        // Invitations are held here, not sent now; onMultiUserChatReady sends one per participant
        // and clears the set.
        xmppChatInfo.waitingInvitation = ParticipantsSet()
        xmppChatInfo.waitingInvitation.addAll(participants)
        return xmppChatInfo
    }

    /**
     * Clears only the room cache. The imData subscriptions and mServerForAccount are left as they
     * are.
     */
    fun destroy() {
        cache.clear()
    }

    /**
     * Sends to the room cached under remoteKey. If no room is cached, it opens one on the first
     * active XMPP account. It returns false when there is no such account, the account has no SDK
     * handle, or the room cannot be created.
     */
    fun sendMessage(participantsSet: ParticipantsSet, remoteKey: String, message: String): Boolean {
        Log.d(TAG, "sendMessage from participant set")
        var xmppGroupChatInfo = cache.getXmppGroupChatInfoByRoom(remoteKey)
        if (xmppGroupChatInfo == null) {
            var account: Account? = null
            val accountsList = BriaGraph.accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)
            if (!accountsList.isEmpty()) {
                account = accountsList[0]
            }
            if (account == null) {
                return false
            }
            val xmppAccount = account.sdkXmppAccount ?: return false
            xmppGroupChatInfo = startNewConversation(participantsSet, xmppAccount)
        }
        if (xmppGroupChatInfo == null) {
            Log.e(TAG, "Unable to create group chat room")
            return false
        }
        val time = Date().time
        // The SDK returns an integer id for the outgoing message. The stored record's external id
        // is built from it, for example 7 becomes "PENDING_GROUP-7". onSendMessageSuccess or
        // onSendMessageFailure later find the record by that same key.
        val pendingId = xmppGroupChatInfo!!.multiUserChat!!.sendMessage(message, "")
        // The conversation id is -1L when no stored conversation matches yet. Passing roomId to
        // addMessage gives imData a second way to attach the message.
        val conv = getConversationByRemoteKeyAndType(remoteKey, xmppGroupChatInfo.type)
        val instantMessageData: InstantMessageData = InstantMessageData.InstantMessageDataBuilder()
            .setMessage(message)
            .setConversationId(if (conv != null) conv.id else -1L)
            .setStatus(1)
            .setRemoteAddress(remoteKey)
            .setTime(time)
            .setExternalId(getTemporaryPendingId(pendingId))
            .createInstantMessageData()
        imData.addMessage(instantMessageData, xmppGroupChatInfo.roomId)
        Log.e(TAG, "Message sent.")
        return true
    }

    /**
     * Sends into an already active room found by conversation id. It returns -1 when the cache has
     * no room for that id and 0 once the message is handed to the SDK and stored with status 1. It
     * throws if conversationData.id is null.
     */
    fun sendMessage(conversationData: ImConversationData, message: String): Int {
        Log.d(TAG, "sendMessage: conversationData: " + conversationData.id)
        val xmppGroupChatInfo = cache.getXmppChatInfoByConversationId(conversationData.id!!)
        if (xmppGroupChatInfo == null) {
            Log.d(TAG, "sendMessage: conversation is not active")
            return -1
        }
        val time = Date().time
        val pendingId = xmppGroupChatInfo.multiUserChat!!.sendMessage(message, "")
        val instantMessageData: InstantMessageData = InstantMessageData.InstantMessageDataBuilder()
            .setMessage(message)
            .setConversationId(conversationData.id)
            .setStatus(1)
            .setRemoteAddress(conversationData.remoteKey)
            .setModTime(time)
            .setTime(time)
            .setExternalId(getTemporaryPendingId(pendingId))
            .createInstantMessageData()
        imData.addMessage(instantMessageData, xmppGroupChatInfo.roomId)
        return 0
    }

    /**
     * Creates the stored conversation for a room unless one already exists under roomId or its
     * short form. If one exists, the cache is pointed at that conversation's id instead.
     */
    private fun putConversation(xmppChat: XmppMultiUserChat, roomId: String, conversationType: Int) {
        Log.d(TAG, "putConversation: roomJid: $roomId")
        val xmppAccount = xmppChat.api.account
        // The account id here is username@domain exactly as in the SDK settings; no port is
        // removed.
        val accountID = xmppAccount.settings.username + "@" + xmppAccount.settings.domain
        var conversationData = getConversationByRemoteKeyAndType(roomId, conversationType)
        val xmppChatInfo = cache.getXmppChatInfo(xmppChat)
        if (conversationData == null) {
            conversationData = ImConversationData.ImConversationDataBuilder()
                .setAccountId(accountID)
                .setDisplayName("")
                .setModTime(Date().time)
                .setType(conversationType)
                .setParticipants(if (xmppChatInfo != null) xmppChatInfo.participantsString else roomId)
                .setRemoteKey(roomId)
                .createImConversationData()
            // The new record's id is only logged here. Its id reaches the cache through the
            // observableOnConversationAdded subscription in init, which matches on remoteKey.
            Log.d(TAG, "putConversation: addConversation: id: " + conversationData!!.id)
            imData.addConversation(conversationData)
        } else {
            // An existing conversation is reused, and the cache entry for roomId is updated to its
            // id.
            cache.updateConversationId(roomId, conversationData.id!!)
        }
    }

    /**
     * Sends an SDK invite for each new participant if the room is cached. Either way, it merges
     * the participants into the stored conversation's participants string and saves it.
     */
    fun addParticipants(conversationId: Long, newParticipants: ParticipantsSet) {
        Log.d(TAG, "addParticipants: convId: $conversationId")
        val xmppGroupChatInfo = cache.getXmppChatInfoByConversationId(conversationId)
        if (xmppGroupChatInfo != null) {
            for (participant in newParticipants) {
                xmppGroupChatInfo.multiUserChat!!.invite(participant.remoteAddress, "")
            }
        }
        val imConversation = imData.getConversationById(conversationId)
        if (imConversation != null) {
            // The stored string is parsed into a set, extended and serialized again, so the saved
            // list is the union of old and new participants.
            val conversationParticipantsSet = ParticipantsSet(imConversation.participants)
            conversationParticipantsSet.addAll(newParticipants)
            imConversation.participants = conversationParticipantsSet.serializedParticipantKeys
            imData.updateConversation(imConversation)
        }
    }

    /**
     * Handles the server's room list for an account. Each listed room that has a stored
     * GROUPCHAT_XMPP conversation but no live chat handle gets a new chat and a join. Afterwards
     * rejoinGroupChats runs for the whole account.
     */
    override fun onRoomListRetrieved(xmppAccount: XmppAccount, evt: XmppMultiUserChatEvents.RoomListRetrievedEvent) {
        val sb = StringBuilder("\n")
        sb.append("RoomListRetrieved:\n ")
        val xmppApiGroupChat = XmppApiMultiUserChat.get(xmppAccount)
        val account = BriaGraph.accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppAccount))
        // When no app account matches the SDK account, the method returns here, so neither the
        // rejoin nor the cache print happens.
        if (account == null) {
            CrashInDebug.with(TAG, "Account for xmppAccount $xmppAccount not found.")
            return
        }
        for (roomEntry in evt.roomsList) {
            val roomJid = roomEntry.jid
            val xmppGroupChatInfo = cache.getXmppGroupChatInfoByRoom(roomJid)
            val conversation = getConversationByRemoteKeyAndType(roomJid, ChatType.GROUPCHAT_XMPP.typeId)
            sb.append("    Room  name").append(roomEntry.name).append(" JID: ").append(roomEntry.jid).append("\n")
            // Only rooms the app already has a conversation for are joined. A cache entry that
            // still holds a chat handle is left alone.
            if (conversation != null && (xmppGroupChatInfo == null || xmppGroupChatInfo.multiUserChat == null)) {

                val chat = xmppApiGroupChat.newChat()

                // request history starting just before the last stored message of this conversation
                val message = imData.getLastMessageForConversation(conversation.id!!)
                // Example: if the last message is 125,000 ms old, 125,000 / 1000 - 1 = 124 and the
                // request is "seconds:124". With no stored message the argument is an empty
                // string.
                val since = if (message != null) {
                    "seconds:" + ((System.currentTimeMillis() - message.time) / 1000 - 1).toString()
                } else {
                    ""
                }

                val mucMessageArrayList: ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> = ArrayList()
                chat.join(roomJid, account.getStr(EAccountSetting.UserName), "", since, mucMessageArrayList)

                // A missing cache entry is created from the stored conversation and marked active,
                // and listeners are told the room is up. An existing entry only receives the new
                // chat handle.
                if (xmppGroupChatInfo == null) {
                    val participantsSet = ParticipantsSet(conversation.participants)
                    val info = cache.addXmppGroupChat(roomJid, xmppAccount, participantsSet, chat)!!
                    info.conversationId = conversation.id!!
                    info.isActive = true
                    info.updateParticipants()
                    mChatApi.fireOnRoomStatusChange(info.roomId, true)
                } else {
                    xmppGroupChatInfo.setChat(chat)
                }

            }
        }
        Log.d(TAG, sb.toString())
        cache.print()
        // Runs after every listed room is handled, so rooms joined above are found in the cache
        // and reuse their handles there.
        rejoinGroupChats(account, xmppApiGroupChat)
    }

    /**
     * Joins each stored group-chat conversation of the account again and asks for 24 hours of
     * history. A cached chat handle is reused if present; otherwise a new one is created and
     * registered.
     */
    private fun rejoinGroupChats(account: Account, xmppApiGroupChat: XmppApiMultiUserChat) {
        // The account id has its port removed so it matches the key used when the conversations
        // were stored.
        val accountID = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(account))
        val allGroupChats = imData.getAllGroupChatConversations(accountID)

        // rejoin all group chats known for this account
        for (chatInfo in allGroupChats) {
            // 86,400,000 ms is 24 hours. The loop stops completely at the first conversation whose
            // modTime is older than that; entries after it are not visited, whatever their age.
            if (System.currentTimeMillis() - chatInfo.modTime > 60 * 60 * 24 * 1000) {
                break
            }
            // A conversation with no participants, or whose participants string equals its
            // remote key, is skipped; the loop carries on with the ones after it.
            if (chatInfo.participants.isNullOrEmpty() || chatInfo.participants.equals(chatInfo.remoteKey)) {
                continue
            }

            val chat: XmppMultiUserChat
            var roomInfo = cache.getXmppGroupChatInfoByRoom(chatInfo.remoteKey)
            if (roomInfo != null && roomInfo.multiUserChat != null) {
                chat = roomInfo.multiUserChat!!
            } else {
                chat = xmppApiGroupChat.newChat()

                Log.d(TAG, "rejoinGroupChats: chat added: $chat")

                // A new cache entry takes its participants from the stored string and is bound to
                // the conversation id.
                if (roomInfo == null) {
                    val participantsSet = ParticipantsSet(chatInfo.participants)
                    roomInfo = cache.addXmppGroupChat(chatInfo.remoteKey, chat.api.account, participantsSet, chat)!!
                    roomInfo.conversationId = chatInfo.id!!
                    roomInfo.isActive = true
                }
                roomInfo.setChat(chat)
            }

            val mucMessageArrayList: ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> = ArrayList()
            Log.d(TAG, "rejoinGroupChats:")
            // The join is issued even when the chat handle was reused from the cache.
            // "seconds:86400" asks for the last 24 hours of history.
            chat.join(chatInfo.remoteKey, account.getStr(EAccountSetting.UserName), "", "seconds:86400", mucMessageArrayList)
        }
    }

    /**
     * Runs initCollabSync on the IM executor and emits its result. That result is the existing
     * conversation id, or -1 when the join was queued or a new conversation is being created.
     */
    fun initCollabChat(roomId: String, username: String, password: String, account: XmppAccount): Single<Long> {
        return Single.fromCallable { initCollabSync(roomId, username, password, account) }
                .subscribeOn(Schedulers.from(imExecutorService))
    }

    /**
     * Joins or reuses a collab room. It queues the request instead when no MUC service is known
     * yet for the account; onServiceAvailability replays the queue through initCollabChat.
     */
    private fun initCollabSync(roomId: String, username: String, password: String, account: XmppAccount): Long {
        // The room is marked as a conference room before any lookup, so it is marked even when the
        // method returns early or queues.
        cache.addAsConferenceRoom(roomId)
        val oldConversation: ImConversationData? = getConversationByRemoteKeyAndType(roomId, ChatType.GROUPCHAT_COLLAB.typeId)
        val roomInfo = cache.getXmppGroupChatInfoByRoom(roomId)
        // A room that is both cached and stored needs no work, and its conversation id is returned
        // as is.
        if (oldConversation != null && roomInfo != null) {
            return oldConversation.id!!
        }
        val accountID = ImpsUtils.removePortFromDomain(account.settings.username + "@" + account.settings.domain)
        // Without a known service for the account, the request is parked with its credentials, and
        // -1 is returned.
        if (!mServerForAccount.containsKey(accountID)) {
            Log.d(TAG, "Service not available for $accountID")
            cache.addToWaitingList(CollabChatInfo(Jid.fromString(roomId), username, password, account))
            return -1L
        }
        var chat: XmppMultiUserChat? = null
        if (roomInfo != null) {
            chat = roomInfo.multiUserChat
        }
        if (chat == null) {
            chat = XmppApiMultiUserChat.get(account).newChat()
            val mucMessageArrayList: ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> = ArrayList()
            // "seconds:0" is passed as the history request when joining a collab room.
            chat!!.join(roomId, username, "", "seconds:0", mucMessageArrayList)

            Log.d(TAG, "initCollabChat: chat added: $chat")

        }
        if (roomInfo == null) {
            val emptyParticipants = ParticipantsSet()
            val xmppCInfo = cache.addXmppGroupChat(roomId, account, emptyParticipants, chat)!!
            // The conversation id stays at INVALID_CONVERSATION_ID when there is no stored
            // conversation. onMultiUserChatNewMessage and the init subscription fill it in later.
            xmppCInfo.conversationId = if (oldConversation != null) oldConversation.id!! else XmppChatInfo.INVALID_CONVERSATION_ID
            xmppCInfo.isActive = true
            xmppCInfo.setChat(chat)
            mChatApi.fireOnRoomStatusChange(xmppCInfo.roomId, true)
        } else {
            roomInfo.setChat(chat)
        }
        // For a new room the stored conversation is created now, but -1 is still returned because
        // its id is not known at this point.
        return if (oldConversation == null) {
            putConversation(chat, roomId, ChatType.GROUPCHAT_COLLAB.typeId)
            -1L
        } else {
            oldConversation.id!!
        }
    }

    /**
     * Looks up a conversation by the exact key first. Only if that fails, and the key with its
     * domain removed is non-empty, does it try the shorter key, so rooms stored under either form
     * are found.
     */
    private fun getConversationByRemoteKeyAndType(remoteKey: String, type: Int): ImConversationData? {
        var conv = imData.getConversationByRemoteKeyAndType(remoteKey, type)
        if (conv == null) {
            val shortKey = ImpsUtils.removeDomainFromAddress(remoteKey)
            if (!TextUtils.isEmpty(shortKey)) {
                conv = imData.getConversationByRemoteKeyAndType(shortKey, type)
            }
        }
        return conv
    }

    /**
     * Marks the joining participant active in the cache. For non-collab rooms it stores a
     * "JOINED|<buddyKey>" event message. For both kinds it writes the cache's participants string
     * back to the stored conversation.
     */
    override fun onParticipantAdded(xmppMultiUserChat: XmppMultiUserChat?, evt: XmppMultiUserChatEvents.ParticipantAddedEvent) {
        Log.d(TAG, "onParticipantAdded: xmppMultiUserChat not null: " + (xmppMultiUserChat != null))
        val xmppChatInfo = cache.getXmppChatInfo(xmppMultiUserChat)
        val xmppAccount = xmppMultiUserChat!!.api.account
        val accountID = xmppAccount.settings.username + "@" + xmppAccount.settings.domain
        // The participant is identified by its JID, or by nickname when the event carries no JID.
        val updatedParticipant = if (TextUtils.isEmpty(evt.state.jid)) evt.nickname else evt.state.jid
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountID, updatedParticipant)
        if (xmppChatInfo == null) {
            Log.d(TAG, "onParticipantAdded: info should not be null!")
        } else {
            xmppChatInfo.setParticipantActive(buddyKey)
            val status = "JOINED|$buddyKey"
            val time = System.currentTimeMillis()
            // The external id joins buddy key and time, for example "<buddyKey>:1234" for time
            // 1234, so two events for the same participant at different milliseconds get different
            // ids.
            val pendingId = buddyKey + ":" + time.toString()
            val instantMessageData: InstantMessageData = InstantMessageData.InstantMessageDataBuilder()
                    .setConversationId(xmppChatInfo.conversationId)
                    .setRemoteAddress("")
                    .setStatus(20)
                    .setMessage(status)
                    .setExternalId(pendingId)
                    .setTime(time)
                    .setModTime(time)
                    .createInstantMessageData()
            val conversation = getConversationByRemoteKeyAndType(xmppChatInfo.roomId, xmppChatInfo.type)
            if (conversation != null) {
                // The cached conversation id is replaced with the id of the conversation actually
                // found.
                instantMessageData.setConversationId(conversation.id)
                // Collab rooms keep no join or leave messages, but their participant list is still
                // saved below.
                if (!xmppChatInfo.isCollab) {
                    imData.addMessage(instantMessageData, xmppChatInfo.roomId)
                }
                conversation.participants = xmppChatInfo.participantsString
                imData.updateConversation(conversation)
            }
        }

    }

    /**
     * Mirrors onParticipantAdded with a "LEFT|<buddyKey>" message. It does not change the cache's
     * participant state; it copies the cache's current participants string to the stored
     * conversation.
     */
    override fun onParticipantRemoved(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.ParticipantRemovedEvent) {
        Log.d(TAG, "onParticipantRemoved: " + evt.nickname)
        val xmppChatInfo = cache.getXmppChatInfo(xmppMultiUserChat)
        val xmppAccount = xmppMultiUserChat.api.account
        val accountID = xmppAccount.settings.username + "@" + xmppAccount.settings.domain
        val updatedParticipant = if (TextUtils.isEmpty(evt.jid)) evt.nickname else evt.jid
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountID, updatedParticipant)
        // The buddy key is built before this check but is not used for rooms missing from the
        // cache.
        if (xmppChatInfo == null) {
            return
        }
        val status = "LEFT|$buddyKey"
        val time = System.currentTimeMillis()
        val pendingId = buddyKey + ":" + time.toString()
        val instantMessageData: InstantMessageData = InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(xmppChatInfo.conversationId)
            .setRemoteAddress("")
            .setStatus(20)
            .setMessage(status)
            .setExternalId(pendingId)
            .setTime(time)
            .setModTime(time)
            .createInstantMessageData()
        val conversation = getConversationByRemoteKeyAndType(xmppChatInfo.roomId, xmppChatInfo.type)
        if (conversation != null) {
            instantMessageData.setConversationId(conversation.id)
            if (!xmppChatInfo.isCollab) {
                imData.addMessage(instantMessageData, xmppChatInfo.roomId)
            }
            conversation.participants = xmppChatInfo.participantsString
            imData.updateConversation(conversation)
        }
    }

    override fun onParticipantUpdated(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.ParticipantUpdatedEvent) {
        Log.d(TAG, "onParticipantUpdated: " + evt.state.presence)
    }

    override fun onParticipantSelfUpdated(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent) {
        Log.d(TAG, "onParticipantSelfUpdated: ")
    }

    /**
     * Fired once the SDK has the room. The cache entry takes the real room JID and is activated.
     * The stored conversation's remoteKey is updated to it, and the invitations queued by
     * startNewConversation are sent.
     */
    override fun onMultiUserChatReady(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatReadyEvent) {
        Log.d(TAG, "onMultiUserChatReady: " + evt.room)
        val xmppChatInfo = cache.getXmppChatInfo(chat)
        if (xmppChatInfo != null) {
            Log.d(TAG, "onMultiUserChatReady: room found " + xmppChatInfo.conversationId)
            // The room id changes from the participant-key string or joined name to the JID in
            // evt.room. Later lookups by room use this value.
            xmppChatInfo.setRoomId(evt.room)
            xmppChatInfo.activate()
            val conversationData = imData.getConversationById(xmppChatInfo.conversationId)
            if (conversationData != null) {
                conversationData.remoteKey = evt.room
                imData.updateConversation(conversationData)
                mChatApi.fireOnRoomStatusChange(xmppChatInfo.roomId, true)
            }
            // Each queued participant gets an invite whose text is built from the local username,
            // and the queue is cleared so the invites are not repeated.
            if (xmppChatInfo.waitingInvitation != null) {
                for (invited in xmppChatInfo.waitingInvitation) {
                    chat.invite(invited.remoteAddress, chat.api.account.settings.username + " invites you to Group Chat")
                }
                xmppChatInfo.waitingInvitation.clear()
            }
        }
        // Called for every ready chat, cached or not. The configuration form that comes back is
        // handled in onMultiUserChatConfigurationRequested.
        chat.requestConfigurations()
    }

    override fun onMultiUserChatSubjectChanged(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent) {
        Log.d(TAG, "onMultiUserChatSubjectChanged: " + evt.subject)
    }

    /**
     * Stores an incoming room message. Messages from the local user are saved only if no send
     * callback has already recorded them.
     */
    override fun onMultiUserChatNewMessage(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) {
        Log.d(TAG, "onMultiUserChatNewMessage to chat : $chat")
        val xmppChatInfo = cache.getXmppChatInfo(chat)
        if (xmppChatInfo == null) {
            Log.e(TAG, "Unknown state. We received a messsage, but didn't receive invitation")
            return
        }
        // If the cache entry is not yet bound to a conversation, this tries to bind it now. The
        // conversation type is chosen from the collab flag.
        if (xmppChatInfo.conversationId == XmppChatInfo.INVALID_CONVERSATION_ID && !TextUtils.isEmpty(xmppChatInfo.roomId)) {
            val convType = if (xmppChatInfo.isCollab) ChatType.GROUPCHAT_COLLAB.typeId else ChatType.GROUPCHAT_XMPP.typeId
            val conversation = getConversationByRemoteKeyAndType(xmppChatInfo.roomId, convType)
            if (conversation != null) {
                cache.updateConversationId(xmppChatInfo.roomId, conversation.id!!)
            }
        }
        val xmppAccount = chat.api.account
        val accountID = xmppAccount.settings.username + "@" + xmppAccount.settings.domain
        var participantAddress = evt.nickname
        if (!participantAddress.contains("@")) {
            participantAddress = participantAddress + "@" + xmppAccount.settings.domain
        }
        val instantMessageData: InstantMessageData?
        if ((TextUtils.equals(participantAddress, xmppAccount.settings.username))
                || (TextUtils.equals(participantAddress, accountID))) {
            // own message echoed back by the room
            if (alreadySavedMessages.contains(evt.messageId)) {
                alreadySavedMessages.remove(evt.messageId)
                return
            }
            // An own message not seen through a send callback is stored with status 2, the same
            // value onSendMessageSuccess writes. The SDK timestamp is in seconds and is multiplied
            // by 1000; for example, 1,500 becomes 1,500,000.
            instantMessageData = InstantMessageData.InstantMessageDataBuilder()
                    .setMessage(evt.plain)
                    .setConversationId(xmppChatInfo.conversationId)
                    .setStatus(2)
                    .setRemoteAddress(participantAddress)
                    .setTime(evt.timestamp * 1000)
                    .setModTime(evt.timestamp * 1000)
                    .setExternalId(evt.messageId)
                    .createInstantMessageData()
        } else {
            // Messages from other participants get status 12 in collab rooms and 10 otherwise.
            instantMessageData = InstantMessageData.InstantMessageDataBuilder()
                    .setConversationId(xmppChatInfo.conversationId)
                    .setRemoteAddress(participantAddress)
                    .setStatus(if (xmppChatInfo.isCollab) 12 else 10)
                    .setMessage(evt.plain)
                    .setExternalId(evt.messageId)
                    .setTime(evt.timestamp * 1000)
                    .setModTime(evt.timestamp * 1000)
                    .createInstantMessageData()
        }
        if (instantMessageData == null) {
            return
        }
        // While the conversation id is still invalid, the room id is passed so imData can attach
        // the message by room.
        if (xmppChatInfo.conversationId == XmppChatInfo.INVALID_CONVERSATION_ID) {
            imData.addMessage(instantMessageData, xmppChatInfo.roomId)
        } else {
            imData.addMessage(instantMessageData)
        }
    }

    override fun onParticipantChatStateReceived(xmppMultiUserChat: XmppMultiUserChat, participantChatStateEvent: XmppMultiUserChatEvents.ParticipantChatStateEvent) {
        Log.d(TAG, "onParticipantChatStateReceived: ")
    }

    /**
     * Accepts every invitation straight away, asking for no history ("message:0"). A chat not
     * already in the cache is registered and given a stored GROUPCHAT_XMPP conversation under the
     * invited room's JID.
     */
    override fun onMultiUserChatInvitationReceived(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) {
        if (stackManager == null) {
            return
        }
        Log.d(TAG, "onMultiUserChatInvitationReceived() Jid: - " + evt.jid + "r: " + evt.reason + " r:" + evt.room + " delay:" + evt.isDelayedDelivery
                + " ms:" + evt.millisecond + " time:" + evt.timeStamp)
        val xmppAccount = chat.api.account
        val account = BriaGraph.accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppAccount))
        val mucMessageArrayList: ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> = ArrayList()
        chat.accept(account!!.getStr(EAccountSetting.UserName), "message:0", mucMessageArrayList) //Stop history exchange
        // Chats this app started or joined are already cached, so only foreign invitations create
        // new entries.
        if (cache.getXmppChatInfo(chat) == null) {    // ignore chats we joined
            cache.addXmppGroupChat( evt.room, xmppAccount, ParticipantsSet(), chat)
            putConversation(chat, evt.room, ChatType.GROUPCHAT_XMPP.typeId)
        }
    }

    override fun onMultiUserChatError(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatErrorEvent) {
        val xmppChatInfo = cache.getXmppChatInfo(xmppMultiUserChat)
        Log.d(TAG, "onMultiUserChatError: " + evt.error + " ;type= " + evt.type)
        if (xmppChatInfo != null) {
            Log.d(TAG, "onMultiUserChatError: roomJid: " + xmppChatInfo.roomId + " Conv ID: " + xmppChatInfo.conversationId)
        }
    }

    override fun onLocalUserLeft(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.LocalUserLeftEvent) {
        Log.d(TAG, "onLocalUserLeft: " + evt.reason)
    }

    /**
     * Receives the room configuration form requested in onMultiUserChatReady and submits it back
     * to the server.
     */
    override fun onMultiUserChatConfigurationRequested(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent) {
        Log.d(TAG, "onMultiUserChatConfigurationRequested: " + evt.configurations.instructions)

        // force the room to be non-anonymous
        val field = evt.xmppDataForm.fields.filter { it.name == "muc#roomconfig_anonymity" }.firstOrNull()
        // Only the first value of the anonymity field is rewritten, and only when it differs. A
        // form without that field is submitted unchanged.
        if (field != null && field.values.isNotEmpty() && field.values[0] != "nonanonymous") {
            field.values[0] = "nonanonymous"
        }
        xmppMultiUserChat.setConfigurations(evt.xmppDataForm)

    }

    override fun onMultiUserChatRoomStateChanged(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent) {
        Log.d(TAG, "onMultiUserChatRoomStateChanged() event came in to APP")
        val StatusChangedMessage = "\nRoom Name: " + evt.state.name +
                "\nCreation Info: " + evt.state.creation +
                "\nDescription: " + evt.state.description +
                "\nSubject: " + evt.state.subject +
                "\nIs Created By Self: " + evt.state.isCreatedBySelf +
                "\nIs Moderated: " + evt.state.isModerated +
                "\nIs Open: " + evt.state.isOpen +
                "\nIs Password Proteced: " + evt.state.isPasswordProteced +
                "\nIs Persistent: " + evt.state.isPersistent +
                "\nIs Public: " + evt.state.isPublic +
                "\nIs Ready: " + evt.state.isReady +
                "\nIs Recorded: " + evt.state.isRecorded +
                "\nNumber of Participants: " + evt.state.numberOfParticipants + "\n"
        Log.d(TAG, "onMultiUserChatRoomStateChanged() gave the following status update: $StatusChangedMessage")
    }

    /**
     * evt.message is the SDK's integer id from sendMessage. The pending record is renamed to the
     * server message id and given status 2.
     */
    override fun onSendMessageSuccess(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.SendMessageSuccessEvent) {
        updateMessageIdAndStatus(evt.message, evt.messageId, 2)
        Log.d(TAG, "onSendMessageSuccess message: " + evt.message + " message id: " + evt.messageId)
    }

    /**
     * On failure the record gets status 3 and the current time in milliseconds as its external id,
     * because no server id exists.
     */
    override fun onSendMessageFailure(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.SendMessageFailureEvent) {
        updateMessageIdAndStatus(evt.message, (Date().time).toString(), 3)
        Log.d(TAG, "onSendMessageFailure message: " + evt.message)
    }

    /**
     * Finds the record stored as "PENDING_GROUP-<tempId>" and rewrites its status and external id.
     * The new id goes into alreadySavedMessages even when no record is found, so a matching echo
     * is still skipped.
     */
    private fun updateMessageIdAndStatus(tempId: Int, externalId: String, status: Int) {
        alreadySavedMessages.add(externalId)
        val pendingId = getTemporaryPendingId(tempId)
        val message = imData.getMessageByExternalId(pendingId)
        if (message != null) {
            message.setStatus(status)
            message.setExternalId(externalId)
            imData.updateMessage(message)
        }
    }

    /**
     * Handles the SDK's report of a MUC service for an account. When the service is available and
     * named, it records the service for the account and replays every queued collab join.
     */
    override fun onServiceAvailability(chat: XmppMultiUserChat?, evt: XmppMultiUserChatEvents.ServiceAvailabilityEvent?) {
        if (stackManager == null) {
            return
        }
        if (evt != null) {
            Log.d(TAG, "onServiceAvailability() - " + evt.available + " " + evt.service)
        } else {
            Log.d(TAG, "onServiceAvailability() - evt null")
        }
        if (evt != null && evt.available && !TextUtils.isEmpty(evt.service) && chat != null && chat.api != null && chat.api.account != null) {
            val account = BriaGraph.accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(chat.api.account)) ?: return
            // The key is built from the account settings with the port removed, matching the form
            // initCollabSync and isGroupChatCapable look up.
            val domain = ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.Domain))
            val accountID = account.getStr(EAccountSetting.UserName) + "@" + domain
            mServerForAccount[accountID] = evt.service
            XmppApiMultiUserChat.get(chat.api.account).roomList
            val waitingList = cache.getWaitingCollabInfos()
            // Each queued room is retried through initCollabChat. Because the service is now
            // recorded, initCollabSync no longer queues it, and failures are only logged.
            for ((roomJid, screenName, password, xmppAccount) in waitingList) {
                initCollabChat(roomJid.userAtDomain, screenName, password, xmppAccount)
                        .subscribe({ }, { Log.e(TAG, "initCollabChat failed for queued room") })
            }
            waitingList.clear()
        }
    }

    override fun onMultiUserChatListRequested(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatListRequestedEvent) {
        Log.d(TAG, "onMultiUserChatListRequested$evt")
    }

    override fun onMultiUserChatInvitationDeclined(xmppMultiUserChat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent) {}

    override fun onRoomBookmarksReceived(xmppMultiUserChat: XmppMultiUserChat?, roomBookmarksReceivedEvent: XmppMultiUserChatEvents.RoomBookmarksReceivedEvent?) {

    }

    /**
     * False when the conversation has no cached room.
     */
    fun isTyping(conversationId: Long): Boolean {
        val xmppRoom = cache.getXmppChatInfoByConversationId(conversationId)
        return xmppRoom != null && xmppRoom.isTyping
    }

    /**
     * Builds the key shared by both sendMessage methods and updateMessageIdAndStatus. For example,
     * 42 gives "PENDING_GROUP-42".
     */
    private fun getTemporaryPendingId(messageId: Int): String {
        return java.lang.String.format("PENDING_GROUP-%s", messageId)
    }

    /**
     * False when the conversation has no cached room.
     */
    fun isParticipantActive(conversationId: Long, participant: Participant): Boolean {
        val xmppRoom = cache.getXmppChatInfoByConversationId(conversationId)
        return xmppRoom?.isParticipantActive(participant) ?: false
    }

    /**
     * False when the conversation has no cached room.
     */
    fun isGroupChatActive(conversationId: Long): Boolean {
        val xmppRoom = cache.getXmppChatInfoByConversationId(conversationId)
        return xmppRoom?.isActive ?: false
    }

    /**
     * Takes the account part of a buddy key, removes the port, and reports whether a MUC service
     * has been seen for that account.
     */
    fun isGroupChatCapable(buddyKey: String): Boolean {
        val accountID = ImpsUtils.removePortFromDomain(BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey))
        return mServerForAccount.containsKey(accountID)
    }

    /**
     * Leaves a cached room. A collab room bound to a conversation also has that conversation
     * removed from the store. The chat is removed from the cache before leave is called.
     */
    fun leaveGroupChat(roomId: String) {
        val xmppRoom = cache.getXmppGroupChatInfoByRoom(roomId)
        if (xmppRoom != null) {
            if (xmppRoom.isCollab && xmppRoom.conversationId != XmppChatInfo.INVALID_CONVERSATION_ID) {
                val conversation = imData.getConversationById(xmppRoom.conversationId)
                if (conversation != null) {
                    imData.removeConversation(conversation)
                }
            }
            val chat = xmppRoom.multiUserChat
            if (chat != null) {
                cache.remove(chat)
                chat.leave("")
            }
        }
    }

    /**
     * Forgets the account's MUC service and its cached rooms. A null account is ignored.
     */
    fun clearCacheForAccount(xmppAccount: XmppAccount?) {
        if (xmppAccount != null) {
            mServerForAccount.remove(ImpsUtils.removePortFromDomain(xmppAccount.settings.username + "@" + xmppAccount.settings.domain))
            cache.clear(xmppAccount)
        }
    }

    companion object {
        private var TAG = "XmppGroupChatApi"
    }

    /**
     * Keeps the store and the cache in step. Newly added group conversations are bound to their
     * cached room, and removed conversations make the app leave the room. Both error handlers are
     * empty, so errors are dropped silently.
     */
    init {
        disposables.add(imData.observableOnConversationAdded
                .subscribe(
                    { data: ImConversationData ->
                        if (data.isGroupChat) {
                            // The cache entry found by the conversation's remoteKey gets the new
                            // id. That is how conversations created by putConversation become
                            // known to the cache.
                            cache.updateConversationId(data.remoteKey, data.id!!)
                            val groupChatInfo = cache.getXmppChatInfoByConversationId(data.id!!)
                            if (groupChatInfo != null) {
                                val participants = groupChatInfo.participantsString
                                if (participants != data.participants) {
                                    data.participants = participants
                                }
                                // The stored conversation takes the cache's participants and room
                                // id, which may already be the JID from onMultiUserChatReady.
                                data.remoteKey = groupChatInfo.roomId
                            }
                            // The update is written for every group conversation, whether or not a
                            // cache entry was found.
                            imData.updateConversation(data)
                        }
                    }, { }
                ))
        disposables.add(imData.observableOnConversationRemove
                .subscribe(
                    { data: ImConversationData? ->
                        val chat = cache.getMultiUserChat(data!!.id!!)
                        if (chat != null) {
                            chat.leave("")
                            cache.remove(chat)
                        }
                    }
                ) { }
        )
    }

}
