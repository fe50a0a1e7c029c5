/*
 * Links SDK XMPP chat sessions to the app's stored IM conversations and messages, and handles the
 * SDK's chat events. An XmppChatCache ties each SDK chat to its account, remote address and
 * conversation id. The conversation add and remove streams subscribed in init keep that cache
 * current, and the SDK callbacks also update it. Outgoing messages are stored under a
 * "PENDING-<handle>" external id. The send-success callback swaps that id for the server id and
 * records handle→server id in mTemporaryOutgoingIds, which the delivered, error and displayed
 * callbacks then use to find the row. Callbacks that read or write the store post their work to
 * the executor; call destroy to clear the cache and drop the subscriptions.
 */
package com.lanvino.common.controller.im.xmpp

import android.text.TextUtils
import android.util.SparseArray

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.addConversationAndAwait
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.getObfuscatedText
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppChat
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.pb.Xmppchat

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.Date
import java.util.concurrent.Executor

/**
 * executor runs the store work posted by callbacks and by two private helpers. accounts resolves
 * app accounts from SDK accounts or from user@domain ids. isComposingSource receives typing state
 * for each conversation id.
 */
class XmppChatApi(val executor: Executor, val accounts: IAccounts,
                  private val isComposingSource: IsComposingSource) : XmppChatHandler{
    /**
     * Holds the two stream subscriptions made in init; destroy clears them.
     */
    private val disposables = CompositeDisposable()
    /**
     * Internal so that same-package consumers such as ChatDataIdUpdater and ChatDataRemover can
     * update it. XmppChatInfo.INVALID_CONVERSATION_ID marks a chat that is not yet linked to a
     * stored conversation.
     */
    internal val mXmppChatCache: XmppChatCache
    // maps SDK message handles to the server message ids of sent messages
    private val mTemporaryOutgoingIds = SparseArray<String>()

    /**
     * Read from BriaGraph on each access rather than captured at construction.
     */
    private val imData: ImData
        get() = BriaGraph.imData

    init {
        mXmppChatCache = XmppChatCache()

        // Keeps cached conversation ids in step with conversations added or removed anywhere in
        // the store. Errors go to consumers that swallow them, so the subscription itself never
        // sees an error.
        disposables.add(imData.observableOnConversationAdded
                .subscribe(Consumer { data ->
                    if (data.type == ChatType.XMPP.typeId) {
                        // Conversation rows hold a buddy key, but cache entries are matched by
                        // bare IM address and account, so the key is converted first.
                        mXmppChatCache.updateConversationId(BuddyKeyUtils.getImAdressFromNewBuddyKey(data.remoteKey),
                                data.accountId, data.id)
                    }
                }, ConversationAddedErrorIgnorer))
        // Removal is not filtered by type; the cache entry is matched by id alone.
        disposables.add(imData.observableOnConversationRemove
                .subscribe(Consumer { data -> mXmppChatCache.removeByConversationId(data.id) }, ConversationRemovedErrorIgnorer))
    }

    /**
     * Afterwards the cache is empty and store changes no longer update it.
     */
    fun destroy() {
        mXmppChatCache.clear()
        disposables.clear()
    }

    /**
     * Runs on the caller thread. If no chat is cached for the id, it tries once to build one from
     * the stored conversation. If that also fails, the typing state is dropped.
     */
    fun setComposingMessage(conversationId: Long, isTyping: Boolean) {
        var xmppChat = mXmppChatCache.getXmppChat(conversationId)
        if (xmppChat == null) {
            // we were unable to find existing XmppChat, try to add XmppChat for this conversationId
            addXmppChatForChatId(conversationId)
            xmppChat = mXmppChatCache.getXmppChat(conversationId)
        }

        if (xmppChat != null) {
            // Not typing sends 0 for both intervals; typing sends ChatApi's refresh and idle
            // intervals.
            xmppChat.setComposingMessage(if (!isTyping) 0 else ChatApi.COMPOSING_REFRESH_INTERVAL,
                    if (!isTyping) 0 else ChatApi.COMPOSING_IDLE_INTERVAL
            )
        }
    }

    /**
     * On the executor, starts an SDK chat for every stored XMPP conversation whose account
     * resolves.
     */
    private fun addXmppChatForAllChatsFromDb() {
        executor.execute(Runnable {
            imData.allConversations.filter { convData -> convData.type == ChatType.XMPP.typeId }
                    .forEach { convData ->
                        val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(convData.accountId, EAccountType.Xmpp))
                        // A conversation whose account is missing, or that has no SDK XMPP
                        // account, is skipped silently.
                        if (account != null) {
                            val xmppAccount = account.sdkXmppAccount
                            xmppAccount?.let { startNewConversation(Jid.fromString(convData.remoteKey), it, account) }
                        }

                    }
        })

    }

    /**
     * Synchronous. It does nothing if the conversation, its app account or the SDK account is
     * missing. Unlike the bulk loader, it converts the stored buddy key to an IM address before
     * building the Jid.
     */
    private fun addXmppChatForChatId(conversationId: Long) {
        val convData = imData.getConversationById(conversationId)
        if (convData != null) {
            val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(convData.accountId, EAccountType.Xmpp))
            if (account != null) {
                val xmppAccount = account.sdkXmppAccount
                if (xmppAccount != null) {
                    startNewConversation(Jid.fromString(BuddyKeyUtils.getImAdressFromNewBuddyKey(convData.remoteKey)), xmppAccount, account)
                }
            }
        }
    }

    /**
     * Synchronous send path. It returns false when the address, SDK account or text is null, or
     * when no chat is cached even after trying to start one. Otherwise it sends the text and
     * stores a pending outgoing row.
     */
    private fun sendMessageOld(participant: Participant, account: Account,
                               xmppAccount: XmppAccount?, message: String?): Boolean {
        if (participant.remoteAddress == null || xmppAccount == null || message == null) {
            Log.d(TAG, "sendMessage: unable to send message")
            return false
        }
        // if conversation does not exist create new one
        if (!mXmppChatCache.isContaining(xmppAccount, participant.remoteAddress)) {
            startNewConversation(Jid.fromString(participant.remoteAddress), xmppAccount, account)
        }
        val xmppChat = mXmppChatCache.getXmppChat(xmppAccount, participant.remoteAddress)
        if (xmppChat != null) {
            var conversationId = mXmppChatCache.getConversationId(xmppChat)
            // if conversationId is -1L, currently open is there additional search for convId
            if (conversationId == XmppChatInfo.INVALID_CONVERSATION_ID) {
                // The cache has the chat but no id yet, so the conversation is looked up by
                // participant key. Caching the found id lets later sends skip this lookup.
                val conversationData = imData.getConversationByRemoteKeyAndType(participant.key,
                        ChatType.XMPP.typeId)
                if (conversationData != null) {
                    conversationId = conversationData.id
                    mXmppChatCache.updateConversationId(participant.remoteAddress,
                            participant.account, conversationId)
                }
            }
            // The returned int is the SDK handle. The send success and failure events carry it as
            // their message field, which is how the pending row is found again.
            val id = xmppChat.sendMessage(message)
            Log.d(TAG, "sendMessage: id $id")
            val timestamp = Date().time
            // For example, handle 42 gives external id "PENDING-42", which onSendMessageSuccess
            // later replaces with the server id.
            val instantMessageData = InstantMessageData.InstantMessageDataBuilder()
                    .setMessage(message)
                    .setConversationId(conversationId)
                    .setStatus(1)
                    .setTime(timestamp)
                    .setModTime(timestamp)
                    .setRemoteAddress(participant.remoteAddress)
                    .setExternalId(getTemporaryId(id))
                    .createInstantMessageData()
            // With no known conversation id, the message is added together with participant.key
            // instead of an id.
            if (conversationId == XmppChatInfo.INVALID_CONVERSATION_ID)
                imData.addMessage(instantMessageData, participant.key)
            else
                imData.addMessage(instantMessageData)
            return true
        } else {
            return false
        }
    }

    /**
     * Delegates to the synchronous path on the caller thread and discards its success flag.
     */
    fun sendMessage(participant: Participant, account: Account,
                    xmppAccount: XmppAccount, message: String) {
        sendMessageOld(participant, account, xmppAccount, message)
    }

    /**
     * Runs on the executor and writes through chatRepo. Unlike sendMessageOld, it sends nothing
     * when the cached conversation id is still invalid.
     */
    private fun sendMessageNew(participant: Participant, account: Account,
                               xmppAccount: XmppAccount, message: String) {
        executor.execute(Runnable {
            if (participant.remoteAddress == null) {
                Log.d(TAG, "sendMessage: unable to send message")
                return@Runnable
            }

            val remoteJid = Jid.fromString(participant.remoteAddress)
            // if conversation does not exist create new one
            if (!mXmppChatCache.isContaining(xmppAccount, participant.remoteAddress)) {
                startNewConversation(remoteJid, xmppAccount, account)
            }
            val xmppChat = mXmppChatCache.getXmppChat(xmppAccount, participant.remoteAddress)
            if (xmppChat != null) {
                val conversationId = mXmppChatCache.getConversationId(xmppChat)
                if (conversationId == XmppChatInfo.INVALID_CONVERSATION_ID) return@Runnable
                val id = xmppChat.sendMessage(message)
                Log.d(TAG, "sendMessage: id $id")
                val timestamp = Date().time
                val newMessage = Message(
                        chatId = conversationId,
                        chatType = ChatType.XMPP,
                        status = 1,
                        creationTime = timestamp,
                        modificationTime = timestamp,
                        text = message,
                        externalId = getTemporaryId(id),
                        remoteAddress = participant.remoteAddress)
                imData.chatRepo.addMessages(listOf(newMessage))
            }
        })
    }

    /**
     * For example, 7 becomes "PENDING-7". Both the send path and the success and failure callbacks
     * must build the id through this method so that they match.
     */
    private fun getTemporaryId(messageId: Int): String {
        return String.format("PENDING-%s", messageId)
    }

    /**
     * Creates and starts a fresh SDK chat on every call, whether or not one is cached, so the send
     * paths check the cache first. It then makes sure a stored conversation exists and returns it
     * in the result's second slot.
     */
    fun startNewConversation(remoteJid: Jid, xmppAccount: XmppAccount, account: Account): ChatParserResult {
        val xmppChat = XmppApiChat.get(xmppAccount).newChat()
        xmppChat.addParticipant(remoteJid.userAtDomain)
        xmppChat.start()
        mXmppChatCache.addXmppChat(xmppAccount, remoteJid.userAtDomain, xmppChat, account)
        return putConversationOld(xmppChat, remoteJid.userAtDomain)
    }

    /**
     * Does nothing if no chat is cached for this account and buddy.
     */
    fun endConversation(buddy: String, account: XmppAccount) {
        val xmppChat = mXmppChatCache.getXmppChat(account, buddy)
        if (xmppChat != null) {
            xmppChat.end()
            mXmppChatCache.remove(xmppChat)
        }
    }

    /**
     * On the executor, accepts and caches an incoming chat unless it is already cached. If a
     * stored conversation exists, its id is cached too.
     */
    override fun onNewChat(xmppChat: XmppChat, newChatEvent: Xmppchat.XmppChatEvents.NewChatEvent) {
        Log.d(TAG, "onNewChat")
        executor.execute(Runnable {
            if (mXmppChatCache.isContaining(xmppChat)) {
                return@Runnable
            } else {
                xmppChat.accept()
                val account = accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppChat.getApi().account))
                // With no matching app account, the chat stays accepted but is not cached.
                if (account != null) {
                    mXmppChatCache.addXmppChat(xmppChat.api.account, newChatEvent.remote, xmppChat, account)

                    val newBuddyKey = BuddyKeyUtils.getNewBuddyKey(Participant.EParticipantType.XMPP, account.userAtDomain, newChatEvent.getRemote())
                    // Stored conversations are found by a buddy key built from the participant
                    // type, the account's user@domain and the remote address.
                    val data = imData.getConversationByRemoteKeyAndType(newBuddyKey, ChatType.XMPP.typeId)
                    if (data != null) {
                        mXmppChatCache.updateConversationId(newChatEvent.remote, account.userAtDomain, data.id)
                    }
                }
            }
        })
    }

    /**
     * Runs on the callback thread and only updates the cache.
     */
    override fun onChatEnded(xmppChat: XmppChat, chatEndedEvent: Xmppchat.XmppChatEvents.ChatEndedEvent) {
        mXmppChatCache.remove(xmppChat)
        Log.d(TAG, "ChatEnded " + chatEndedEvent.xmppChatHandle)
    }

    /**
     * On the executor, stores an incoming message against the best conversation id it can find,
     * then makes sure the conversation row and cache entry exist.
     */
    override fun onNewMessage(xmppChat: XmppChat, newMessageEvent: Xmppchat.XmppChatEvents.NewMessageEvent) {
        executor.execute(Runnable {
            // The event gives whole seconds plus a separate millisecond part; for example,
            // timestamp 5 and millisecond 250 give 5250.
            val time = newMessageEvent.timestamp * 1000 + newMessageEvent.millisecond
            Log.d(TAG, "OnNewMessage:" + newMessageEvent.messageId + " time: " + time)
            var messageId = newMessageEvent.messageId
            // An empty server id is replaced with "Fake: " plus the current millis, so each stored
            // incoming message has an external id.
            if (TextUtils.isEmpty(messageId)) {
                messageId = "Fake: " + System.currentTimeMillis()
            }
            val participant = Participant(newMessageEvent.getFrom(), Participant.EParticipantType.XMPP,
                    xmppChat.getApi().getAccount().userAtDomain)
            // A message can arrive on a chat not yet cached. It is accepted and cached first, and
            // the message is dropped if no app account matches.
            if (!mXmppChatCache.isContaining(xmppChat)) {
                xmppChat.accept()
                val account = accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppChat.getApi().account)) ?: return@Runnable
                mXmppChatCache.addXmppChat(xmppChat.getApi().account, newMessageEvent.from, xmppChat, account)
            }
            var conversationId = mXmppChatCache.getConversationId(xmppChat)
            var convData: ImConversationData? = null
            // if conversationId is -1L, currently open is there additional search for convId
            if (conversationId == XmppChatInfo.INVALID_CONVERSATION_ID) {
                convData = imData.getConversationByRemoteKeyAndType(participant.key, ChatType.XMPP.typeId)
                // Only a row whose id differs from -1 is written to the cache.
                if (convData != null && (convData.id == null || convData.id != -1L)) {
                    // store informations so in future we can access conversationId directly
                    mXmppChatCache.updateConversationId(participant.remoteAddress,
                            participant.account, convData.id)
                    conversationId = convData.id
                }
            }

            // When the id came from the cache, the row is fetched to check that the conversation
            // still exists.
            if (convData == null && conversationId != XmppChatInfo.INVALID_CONVERSATION_ID) {
                convData = imData.getConversationById(conversationId)
            }

            val instantMessageData = InstantMessageData.InstantMessageDataBuilder()
                    .setConversationId(conversationId)
                    .setRemoteAddress(newMessageEvent.from)
                    .setStatus(10)
                    .setMessage(newMessageEvent.messageContent)
                    .setExternalId(messageId)
                    .setTime(time)
                    .setModTime(time)
                    .setXmppThreadId(newMessageEvent.threadId)
                    .createInstantMessageData()
            Log.d(TAG, "Incoming message: " + instantMessageData.getObfuscatedText()
                    + " extId: " + instantMessageData.externalId
            )
            // The cache pointed to a conversation with no row. The id is reset to -1 and the
            // mismatch is reported through CrashInDebug.
            if (convData == null && conversationId != XmppChatInfo.INVALID_CONVERSATION_ID) {
                instantMessageData.conversationId = -1L
                CrashInDebug.with(TAG, "Cache is invalid: $conversationId")
            }

            // Without a row, the message is added together with the participant key instead of
            // relying on the conversation id.
            if (convData == null) {
                imData.addMessage(instantMessageData, participant.key)
            } else {
                imData.addMessage(instantMessageData)
            }
            // This runs after the message is stored. It creates the conversation row if none
            // exists and no save has started, and otherwise syncs the cached id.
            putConversationOld(xmppChat, newMessageEvent.from)
        })
    }

    /**
     * Runs on the callback thread. Chats not in the cache are ignored. Only state value 2 reports
     * typing; any other state clears it.
     */
    override fun onIsComposingMessage(xmppChat: XmppChat, isComposingMessageEvent: Xmppchat.XmppChatEvents.IsComposingMessageEvent) {
        Log.d(TAG, "onComposing")
        val info = mXmppChatCache.getXmppChatInfo(xmppChat)
        if (info != null) {
            isComposingSource.setIsComposing(info.conversationId, isComposingMessageEvent.getState() == 2)
        }
    }

    /**
     * The handle→server id mapping is recorded before the row lookup, so delivery events can be
     * matched even if no pending row is found. The row's external id changes from PENDING-handle
     * to the server id, which is the id the later callbacks search by.
     */
    override fun onSendMessageSuccess(xmppChat: XmppChat,
                                      sendMessageSuccessEvent: Xmppchat.XmppChatEvents.SendMessageSuccessEvent) {
        Log.d(TAG, "onSendMessageSuccess: id" + sendMessageSuccessEvent.messageId + " Handle id: " + sendMessageSuccessEvent.message)
        executor.execute(Runnable {
            val tmpId = getTemporaryId(sendMessageSuccessEvent.message)
            mTemporaryOutgoingIds.put(sendMessageSuccessEvent.message, sendMessageSuccessEvent.messageId)
            val chatMessage = imData.getMessageByExternalId(tmpId)
            if (chatMessage != null) {
                chatMessage.status = 2
                chatMessage.setExternalId(sendMessageSuccessEvent.messageId)
                imData.updateMessage(chatMessage)
                Log.d(TAG, "onSendMessageSuccess: " + chatMessage.getObfuscatedText()
                        + " extId: " + chatMessage.externalId
                )
            }
        })
    }

    /**
     * Only the pending row's status changes. No mapping is recorded, so delivered, error and
     * displayed events for this handle are ignored.
     */
    override fun onSendMessageFailure(xmppChat: XmppChat, sendMessageFailureEvent: Xmppchat.XmppChatEvents.SendMessageFailureEvent) {
        Log.d(TAG, "onSendMessageFailure: " + sendMessageFailureEvent.message)
        executor.execute(Runnable {
            val tmpId = getTemporaryId(sendMessageFailureEvent.message)
            val chatMessage = imData.getMessageByExternalId(tmpId)
            if (chatMessage != null) {
                chatMessage.status = 3
                imData.updateMessage(chatMessage)
            }
        })
    }

    /**
     * The SDK handle is turned into the server id through the map. If no success event was seen
     * for the handle, the event is ignored.
     */
    override fun onMessageDelivered(xmppChat: XmppChat, messageDeliveredEvent: Xmppchat.XmppChatEvents.MessageDeliveredEvent) {
        Log.d(TAG, "onMessageDelivered: status" + messageDeliveredEvent.messageDeliveryStatus + " Hendle id: " + messageDeliveredEvent.message)
        executor.execute(Runnable {
            val messageId = mTemporaryOutgoingIds.get(messageDeliveredEvent.message) ?: return@Runnable
            val message = imData.getMessageByExternalId(messageId) ?: return@Runnable
            Log.d(TAG, "onMessageDelivered: " + message.getObfuscatedText()
                    + " extId: " + message.externalId
            )
            message.status = 4
            imData.updateMessage(message)
        })
    }

    /**
     * Same lookup as onMessageDelivered, writing status 5; the mapping is kept afterwards.
     */
    override fun onMessageDeliveryError(xmppChat: XmppChat, messageDeliveryErrorEvent: Xmppchat.XmppChatEvents.MessageDeliveryErrorEvent) {
        Log.d(TAG, "onMessageDeliveryError: " + messageDeliveryErrorEvent.messageDeliveryStatus)
        executor.execute(Runnable {
            val messageId = mTemporaryOutgoingIds.get(messageDeliveryErrorEvent.message) ?: return@Runnable
            val message = imData.getMessageByExternalId(messageId) ?: return@Runnable
            Log.d(TAG, "onMessageDeliveryError: " + message.getObfuscatedText()
                    + " extId: " + message.externalId
            )
            message.status = 5
            imData.updateMessage(message)
        })
    }

    /**
     * The mapping is removed even if no row was found, so later events for the same handle are
     * ignored. Entries are removed only here.
     */
    override fun onMessageDisplayed(xmppChat: XmppChat, messageDisplayedEvent: Xmppchat.XmppChatEvents.MessageDisplayedEvent) {
        Log.d(TAG, "onMessageDisplayed: ")
        executor.execute(Runnable {
            val messageId = mTemporaryOutgoingIds.get(messageDisplayedEvent.message) ?: return@Runnable
            val message = imData.getMessageByExternalId(messageId)
            if (message != null) {
                message.status = 6
                imData.updateMessage(message)
            }
            mTemporaryOutgoingIds.remove(messageDisplayedEvent.message)
        })
    }

    /**
     * This callback and the next three only log.
     */
    override fun onNotifyMessageDeliveredSuccess(xmppChat: XmppChat, notifyMessageDeliveredSuccessEvent: Xmppchat.XmppChatEvents.NotifyMessageDeliveredSuccessEvent) {
        Log.d(TAG, "onNotifyMessageDeliveredSuccess: ")
    }

    override fun onNotifyMessageDisplayedSuccess(xmppChat: XmppChat, notifyMessageDisplayedSuccessEvent: Xmppchat.XmppChatEvents.NotifyMessageDisplayedSuccessEvent) {
        Log.d(TAG, "onNotifyMessageDisplayedSuccess: ")

    }

    override fun onValidateChatHandleResult(xmppChat: XmppChat, validateChatHandleResultEvent: Xmppchat.XmppChatEvents.ValidateChatHandleResultEvent) {
        Log.d(TAG, "onValidateChatHandleResult: ")
    }

    override fun onError(xmppChat: XmppChat, errorEvent: Xmppchat.XmppChatEvents.ErrorEvent) {
        Log.d(TAG, "onError: " + errorEvent.errorText)
    }

    /**
     * Blocks the calling thread on each blockingGet. If no chat exists for the address and
     * account, it adds one with the jid as the sole participant. The new id is used only when it
     * is non-null and at least 0. The result carries the chat in its third slot.
     */
    private fun putConversationNew(xmppChat: XmppChat, account: Account, jid: Jid): ChatParserResult {
        var chat = imData.chatRepo.getChatByRemoteAddressAndType(jid.userAtDomain,
                ChatType.XMPP,
                account.getIdentifier()).blockingGet()
        val xmppChatInfo: XmppChatInfo? = mXmppChatCache.getXmppChatInfo(xmppChat)
        if (chat == null) {
            chat = ChatData(
                    type = ChatType.XMPP,
                    participants = hashSetOf(jid),
                    accountId = account.getIdentifier(),
                    modificationTime = Date().time)
            val id = imData.chatRepo.addChat(chat).blockingGet()
            if (id != null && id >= 0) {
                chat.id = id
                mXmppChatCache.updateConversationId(jid.userAtDomain,
                        account.getIdentifier(), id)
            }
        } else {
            mXmppChatCache.updateConversationId(jid.userAtDomain,
                    account.getIdentifier(), chat.id)
        }
        return ChatParserResult(null, null, chat)
    }

    /**
     * Gets or creates the stored conversation for this chat's account and remote address, and
     * returns it in the result's second slot.
     */
    private fun putConversationOld(xmppChat: XmppChat, remoteAddress: String): ChatParserResult {
        val account = xmppChat.getApi().account
        // For example, username "u" and domain "d" give account id "u@d".
        val accountId = account.settings.username + "@" + account.settings.domain
        val newBuddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, remoteAddress)
        var convData = imData.getConversationByRemoteKeyAndType(newBuddyKey, ChatType.XMPP.typeId)
        val buddyByNewKey = BriaGraph.buddies.getBuddyByNewKey(newBuddyKey)
        val xmppChatInfo: XmppChatInfo? = mXmppChatCache.getXmppChatInfo(xmppChat)

        // A row is created only when none exists and this chat has not already started a save.
        // Marking the save stops repeated calls for the same chat, such as startNewConversation
        // followed by onNewMessage, from adding a second row. An uncached chat always creates a
        // row and marks nothing.
        if (convData == null && (xmppChatInfo == null || !xmppChatInfo.isDbSavingInitiated)) {
            val imConvData = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(accountId)
                    .setDisplayName(buddyByNewKey?.displayName ?: "")
                    .setModTime(Date().time)
                    .setType(ChatType.XMPP.typeId)
                    .setParticipants(newBuddyKey)
                    .setRemoteKey(newBuddyKey)
                    .createImConversationData()
            // The predicate matches the XMPP type and this buddy key, and the call's result
            // becomes convData.
            convData = imData.addConversationAndAwait(imConvData) { convData -> convData.getType() == ChatType.XMPP.typeId && convData.getRemoteKey() == newBuddyKey }
            xmppChatInfo?.dbSavinginitiated()
        } else {
            // If a row exists, its id is cached. Otherwise a save is already under way and the id
            // is set to INVALID_CONVERSATION_ID until the conversation-added stream supplies it.
            mXmppChatCache.updateConversationId(remoteAddress, accountId,
                    if (convData != null) convData.getId() else XmppChatInfo.INVALID_CONVERSATION_ID)
        }
        return ChatParserResult(null, convData, null)
    }

    /**
     * Drops only the cache entries of this SDK account; stored conversations are not touched.
     */
    fun clearCacheForAccount(xmppAccount: XmppAccount) {
        mXmppChatCache.clear(xmppAccount)
    }

    companion object {
        private var TAG = "XmppChatApi"
    }
}
