/*
 * Keeps the local instant-message store (imData) and remote sync server connections in step for
 * XMPP and SMS API accounts, in both directions. Outgoing changes come in through the
 * IImRemoteStorage overrides. They are turned into RemoteSyncItem or SyncRequest objects, grouped
 * by a RemoteSyncKey of account type plus RemoteSyncServer setting, and passed to syncController
 * with the matching RemoteSync connection. Registration channel changes create or reconnect those
 * connections, and each connection's event stream is fed to syncController, whose SyncDelegate
 * callbacks at the end of the class route into the private handle… methods. Those handlers convert
 * server items back into local messages and conversations, reconcile them by external ID and
 * revision, and then call notifySynced. The clockDiff field, taken from timestamp delta events, is
 * added to outgoing timestamps and subtracted from incoming ones.
 */
package com.lanvino.common.controller.remotesync.messaging

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateFormat
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.IImRemoteStorage
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.RsImData
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.getObfuscatedText
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.RemoteSyncData
import com.lanvino.common.controller.remotesync.RemoteSyncKey
import com.lanvino.common.controller.remotesync.RemoteSyncModule
import com.lanvino.common.controller.remotesync.RemoteSyncStorage
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.remotesync.SyncController
import com.lanvino.common.controller.remotesync.SyncDelegate
import com.lanvino.common.controller.remotesync.SyncRequest
import com.lanvino.common.controller.remotesync.connection.RemoteSync
import com.lanvino.common.controller.remotesync.connection.RemoteSyncConnectionManager
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log
import com.rendator.sdk.SipPhone
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.NotificationUpdateEvent
import com.rendator.sdk.pb.Remotesync.RemoteSyncItem
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Calendar
import java.util.Locale

/**
 * Registers itself in init as the accounts controller's change and state observer and as imData's
 * remote storage, so destroyInstance must run before the instance is dropped to detach those
 * observers.
 */
class RemoteSyncMessagesModule(private val application: Application, private val accountsCtrl: IAccounts, private val imData: RsImData) : RemoteSyncModule(),
    IAccountsChangeObserver, IAccountsStateObserver, IImRemoteStorage,

    SyncDelegate {

    /**
     * Derived from the runtime class, so every log line of this module is tagged with the simple
     * class name.
     */
    override val TAG: String
        get() = javaClass.simpleName

    /**
     * Clock offset to the sync server, in the same units as message timestamps; it stays 0 until
     * an OnTimestampDelta event arrives. With clockDiff 250, a local time of 1000 is sent as 1250,
     * and an incoming clientTimestamp of 1250 is stored locally as 1000.
     */
    private var clockDiff = 0L
    /**
     * Stays null until onStackManagerInitialized; onChannelStateChanged throws
     * NullPointerException on the executor if it has to create a connection before then.
     */
    private var remoteSyncApi: SipRemoteSyncApi? = null
    /**
     * Per-instance helper holding the per-remote-key timers and the "already started" flag that
     * fetchConversations, fetchChats and fetchRangeRevision check before sending anything.
     */
    private val remoteSyncUtil = RemoteSyncUtil()
    /**
     * Nullable so destroyInstance can clear pending callbacks and then drop the reference.
     */
    private var handler: Handler?
    private val compositeDisposable: CompositeDisposable
    /**
     * Built with this module as its SyncDelegate; every outgoing request goes through its
     * sendRequest and every incoming event through its handleEvent.
     */
    private val syncController: SyncController
    /**
     * Emits one value per OnSetAccounts event.
     */
    private val setAccountsSubject: PublishSubject<Any>
    /**
     * Read-only view of setAccountsSubject created with hide(), so subscribers can observe
     * account-set confirmations but cannot push into the subject.
     */
    val accountSetEvent: Observable<Any>

    /**
     * Order matters here: observers and remote storage are attached before the Rx fields are
     * built, and updateSyncableAccounts only reads accountsCtrl and imData, so it can run before
     * syncController exists.
     */
    init {
        // A disabled feature is only logged here; construction carries on, and each entry point
        // checks checkFeature again on its own.
        if (!RemoteSyncUtil.checkFeature()) {
            Log.d(TAG, "feature disabled")
        }
        this.accountsCtrl.attachChangeObserver(this)
        this.accountsCtrl.attachStateObserver(this)
        remoteSyncUtil.initialize()
        handler = Handler(Looper.getMainLooper())
        // After this call imData forwards local message and conversation changes to the sync,
        // update and fetch overrides of this class.
        imData.setRemoteStorage(this)
        updateSyncableAccounts()
        Log.d(TAG, "setImData")
        compositeDisposable = CompositeDisposable()
        syncController = SyncController(this)
        setAccountsSubject = PublishSubject.create<Any>()
        accountSetEvent = setAccountsSubject.hide()
    }

    /**
     * True only for XMPP or SMS API accounts whose RemoteSyncEnabled setting is on; every other
     * account type is rejected whatever that setting holds.
     */
    override fun Account.isCorrect(): Boolean {
        return (type == EAccountType.Xmpp || type == EAccountType.SmsApi) && getBool(EAccountSetting.RemoteSyncEnabled)
    }

    fun onStackManagerInitialized(manager: SipStackManager) {
        // The cast throws ClassCastException if the stack manager's phone is not a SipPhone.
        remoteSyncApi = SipRemoteSyncApi.get(manager.sipPhone as SipPhone)
    }

    /**
     * Tears down in this order: disconnect message-based connections, dispose the controller state
     * of each remaining connection, detach the account observers, then clear the main-thread
     * handler.
     */
    fun destroyInstance() {
        Log.d(TAG, "shutDown()")

        // Runs before the per-account loop, so syncController.dispose works on connections that
        // are already disconnected but still cached by key.
        RemoteSyncConnectionManager.disconnectAllMessageBased()

        // Builds the account set from active syncable XMPP accounts plus enabled SMS API accounts;
        // addAll writes into the list returned by getActiveSyncableXmppAccounts, so that list has
        // to be mutable.
        RemoteSyncUtil.getActiveSyncableXmppAccounts().apply {
            accountsCtrl.getAccounts(IAccountsFilter { acc -> acc.type == EAccountType.SmsApi && acc.isEnabled }).also {
                addAll(it)
            }
        }.forEach { acct ->
            RemoteSyncKey(acct.type, acct.getStr(EAccountSetting.RemoteSyncServer)).also { key ->
                RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.also { syncData ->
                    syncController.dispose(application, syncData.remoteSyncData)
                }
            }
        }

        this.accountsCtrl.detachChangeObserver(this)
        this.accountsCtrl.detachStateObserver(this)
        // Removing callbacks with a null token clears every pending message and runnable on this
        // handler before the reference is dropped.
        handler?.apply {
            removeCallbacksAndMessages(null)
            handler = null
        }
    }

    /**
     * Maps the raw state to ERemoteSyncState: 0 is Disconnected and clears queued runnables, 1 is
     * Connecting, 2 is Connected and may start the first conversation fetch, and any other value
     * is Failed; notifyStateChanged is then called whatever the state.
     */
    private fun handleOnConnectionState(event: RemoteSyncEventHandler.OnConnectionState) {
        val state = when (event.connectionStateEvent.currentState) {
            0 -> {
                remoteSyncUtil.removeAllRunnables()
                ERemoteSyncState.Disconnected
            }
            1 -> ERemoteSyncState.Connecting
            2 -> {
                // The queue is looked up by the SDK connection object, since the event carries
                // only sipRemoteSync and not a RemoteSyncKey.
                val queue = RemoteSyncConnectionManager.getRemoteSyncQueue(event.sipRemoteSync)
                queue?.apply {
                    // Fetches only when the queue's offset list exists and is empty; a null list
                    // gives a null size, which is not equal to 0, so no fetch starts.
                    if (listOfFetchConversationsOffset?.size == 0) {
                        // Finds the cached connection wrapping this sipRemoteSync to recover its
                        // key, then fetches conversations from offset 0; if no cached entry
                        // matches, nothing is fetched.
                        RemoteSyncConnectionManager.cachedConnections.firstOrNull { info -> info.remoteSync.sipRemoteSync == event.sipRemoteSync }?.remoteSync?.remoteSyncData?.key?.apply {
                            fetchConversations(0, this)
                        }
                    }
                }
                ERemoteSyncState.Connected
            }
            else -> ERemoteSyncState.Failed
        }
        notifyStateChanged(state)
    }

    /**
     * Always logs the error, but notifies listeners only while the feature is on and at least one
     * active syncable XMPP account exists; setups with only SMS API accounts get no notification.
     * The payload is the error code as a string paired with the message.
     */
    private fun handleOnError(event: RemoteSyncEventHandler.OnError) {
        Log.d(TAG, "onError - reqID: ${event.onErrorEvent.requestID}, errorCode: ${event.onErrorEvent.errorCode}, errorMsg: ${event.onErrorEvent.errorMessage}")
        if (!RemoteSyncUtil.checkFeature()) {
            return
        }
        val xmppRegisteredAccounts = RemoteSyncUtil.getActiveSyncableXmppAccounts()
        if (xmppRegisteredAccounts.isNotEmpty()) {
            notifyErrorOccurred(event.onErrorEvent.errorCode.toString() to event.onErrorEvent.errorMessage)
        }
    }

    private fun handleOnSetAccounts(event: RemoteSyncEventHandler.OnSetAccounts) {
        Log.d(TAG, "onSetAccounts - reqID:${event.setAccountsEvent.requestID}")
        // The emitted value carries no data; subscribers only use it as a signal.
        setAccountsSubject.onNext(1)
    }

    /**
     * Records the server's acknowledgement of items this client synced: each non-deleted item is
     * matched by its clientID (our external ID), given the server ID and the event's revision, and
     * saved with its sync flag cleared. Items with no local match are skipped.
     */
    private fun handleOnSyncItemsComplete(event: RemoteSyncEventHandler.OnSyncItemsComplete) {
        Log.d(TAG, "onSyncItemsComplete, reqID: ${event.syncItemsCompleteEvent.requestID}")
        val localIDs = ArrayList<Long?>()
        for (update in event.syncItemsCompleteEvent.itemsList) {
            // Deleted items are skipped, so their local rows keep whatever sync flag and revision
            // they had before.
            if (update.itemDeleted) {
                continue
            }
            val extId = update.clientID
            val existingIm = imData.getMessageByExternalId(extId)
            existingIm?.apply {
                serverId = update.serverID
                syncRev = event.syncItemsCompleteEvent.revision
                Log.d(TAG, "onSyncItem: , text: ${this.getObfuscatedText()}revision: ${event.syncItemsCompleteEvent.revision}")
                setSyncMe(false)
                imData.updateMessage(this)
                localIDs.add(this.id)
            }
        }
    }

    /**
     * Applies server-side changes pushed to this client, one item at a time, through the
     * InstantMessageData path.
     */
    private fun handleOnNotificationUpdate(event: RemoteSyncEventHandler.OnNotificationUpdate) {
        val messageNotificationUpdateEvent = event.notificationUpdateEvent
        Log.d(TAG, "onNotificationUpdate noOfItems: ${messageNotificationUpdateEvent.itemsCount}")

        for (remoteSyncItem in messageNotificationUpdateEvent.itemsList) {
            Log.d(
                TAG, "notificationUpdate remoteSyncItem: " + "unique id: ${remoteSyncItem.uniqueID}, time: ${remoteSyncItem.clientTimestamp} " +
                        "isRead: ${remoteSyncItem.itemRead}, revision: ${messageNotificationUpdateEvent.revision}"
            )
            if (remoteSyncItem.itemType == 0 || remoteSyncItem.itemType == 2) { // only XMPP (0) and SMS (2) items
                // parseUid splits the unique ID and only the external ID half is used for
                // matching; e.g. "a:b:c:d" gives "a:b".
                handleNotificationUpdateOld(parseUid(remoteSyncItem.uniqueID).first, remoteSyncItem, messageNotificationUpdateEvent)
            }
        }
        // Called once after the loop, even when no item was of type 0 or 2.
        notifySynced()
    }

    /**
     * Chat-repository counterpart of handleNotificationUpdateOld. An existing message has the
     * server fields copied in before the revision check, but it is only written back when the
     * event revision is newer. For example, event revision 7 against a stored syncRev of 7 returns
     * without saving. Otherwise a deleted item removes the message and any other item updates it.
     */
    private fun handleNotificationUpdateNew(externalId: String, remoteSyncItem: RemoteSyncItem, messageNotificationUpdateEvent: NotificationUpdateEvent) {
        val existingIm = imData.chatRepo.getMessageByExternalId(externalId)
        if (existingIm != null) {
            existingIm.syncMe = false
            updateExistingMessage(existingIm, remoteSyncItem)
            Log.d(TAG, "diff revision, notif - existing: ${(messageNotificationUpdateEvent.revision - existingIm.syncRev)}")
            if (messageNotificationUpdateEvent.revision <= existingIm.syncRev)
                return
            existingIm.syncRev = messageNotificationUpdateEvent.revision
            Log.d(TAG, "existingIm - externalId: $externalId, text: ${existingIm.getObfuscatedText()}" +
                    "read: ${remoteSyncItem.itemRead}, deleted:${remoteSyncItem.itemDeleted}, state:${remoteSyncItem.state}")
            if (remoteSyncItem.itemDeleted) {
                imData.chatRepo.deleteMessages(listOf(existingIm))
                return
            }
            imData.chatRepo.updateMessages(listOf(existingIm))
        } else {
            // A null message means the item's account string could not be parsed, and then nothing
            // is stored.
            convertSyncableMessageNew(remoteSyncItem).also { (im, conv) ->
                if (im != null) {
                    im.syncRev = messageNotificationUpdateEvent.revision
                    im.syncMe = false

                    Log.d(TAG, "newIM - externalId: $externalId, text: ${im.getObfuscatedText()}" +
                            "read:${remoteSyncItem.itemRead}, deleted:${remoteSyncItem.itemDeleted}, state:${remoteSyncItem.state}")
                    // A chatId of -1 with a built chat means no local chat exists for this
                    // address, so the chat is inserted first and the message is added under the
                    // chat's remote address.
                    if (im.chatId == -1L && conv != null) {
                        // create new chat
                        imData.chatRepo.addChat(conv)
                        imData.chatRepo.addMessage(im, conv.remoteAddress)
                    } else {
                        // add to existing conversation
                        imData.chatRepo.addMessage(im)
                    }
                }
            }
        }
    }


    /**
     * Same flow as handleNotificationUpdateNew on InstantMessageData. It also stops when the
     * matched message has no local id yet, and the !! on syncRev throws if that revision is null.
     */
    private fun handleNotificationUpdateOld(externalId: String, remoteSyncItem: RemoteSyncItem, messageNotificationUpdateEvent: NotificationUpdateEvent) {
        val existingIm = imData.getMessageByExternalId(externalId)
        if (existingIm != null) {
            existingIm.setSyncMe(false)
            updateExistingMessage(existingIm, remoteSyncItem)
            Log.d(TAG, "diff revision, notif - existing: ${(messageNotificationUpdateEvent.revision - existingIm.syncRev!!)}")
            // Equal revisions count as stale; only a strictly newer event revision gets past this
            // point and is persisted.
            if (messageNotificationUpdateEvent.revision <= existingIm.syncRev) {
                return
            }
            existingIm.syncRev = messageNotificationUpdateEvent.revision
            Log.d(TAG, "existingIm - externalId: $externalId, text: ${existingIm.getObfuscatedText()}read:${remoteSyncItem.itemRead}, deleted:${remoteSyncItem.itemDeleted}, state:${remoteSyncItem.state}")
            // A message without a database id cannot be updated or removed, so its in-memory
            // changes are dropped.
            if (existingIm.id == null) {
                return
            }
            if (remoteSyncItem.itemDeleted) {
                imData.removeMessage(existingIm)
                return
            }

            imData.updateMessage(existingIm)
        } else {
            convertSyncableMessageOld(remoteSyncItem).also { (im, conv) ->
                if (im != null) {
                    im.syncRev = messageNotificationUpdateEvent.revision
                    im.setSyncMe(false)
                    Log.d(TAG, "newIM - externalId: $externalId, text: ${im.getObfuscatedText()}read:${remoteSyncItem.itemRead}, deleted:${remoteSyncItem.itemDeleted}, state:${remoteSyncItem.state}")
                    // The message is added directly unless its conversationId is exactly -1 and a
                    // conversation was built; only that case inserts the conversation first and
                    // adds the message by its remote key.
                    if (im.conversationId == null || im.conversationId!! != -1L || conv == null) {
                        imData.addMessage(im)
                    } else {
                        imData.addConversation(conv)
                        val key = conv.remoteKey
                        imData.addMessage(im, key)
                    }
                }
            }
        }
    }

    /**
     * Processes one page of server conversations on the InstantMessageData path. For each
     * conversation's latest message it creates a missing local conversation once per batch and,
     * for one-to-one chats, requests a message range and reconciles the latest message by external
     * ID. Mark-read and removal are collected and applied in bulk after the loop; notifySynced
     * fires only if the server reported unread messages, and isReady is set at the end.
     */
    private fun handleOnFetchConversationCompleteOld(event: RemoteSyncEventHandler.OnFetchConversationComplete) {
        val fetchConversationsCompleteEvent = event.fetchConversationsCompleteEvent
        Log.d(TAG, "onFetchConversationComplete, reqID: ${fetchConversationsCompleteEvent.requestID}, size: ${fetchConversationsCompleteEvent.itemsCount}")
        // Clears the "already started" flag checked by fetchConversations and fetchChats, so a new
        // fetch can be sent after this page.
        remoteSyncUtil.setIsAlreadyStarted(false)
        val imsToMarkAsRead = ArrayList<InstantMessageData>()
        val imsToRemove = ArrayList<InstantMessageData>()

        val listOfNumberOfUnreadMessages = ArrayList<Int>()
        var numberOfUnreadMessages = 0
        val newConversations = arrayListOf<ImConversationData>()
        fetchConversationsCompleteEvent.itemsList.forEach { fetchedConversation ->
            if (fetchedConversation.latestMessage != null) {

                fetchedConversation.latestMessage!!.also { remoteSyncItem ->
                    convertSyncableMessageOld(remoteSyncItem).also { (im, conv) ->
                        if (im != null) {
                            if (im.conversationId == null || im.conversationId!! == -1L) {
                                // there is no conversation on local device for given remote key
                                if (conv != null) {
                                    // Deduplicates by remote key and type within this page, so two
                                    // latest messages resolving to the same new peer create one
                                    // conversation.
                                    if (newConversations.firstOrNull { item -> item.remoteKey == conv.remoteKey && item.type == conv.type } == null) {
                                        //create dummy conversation
                                        newConversations.add(conv)
                                        imData.addConversation(conv)
                                    }
                                }
                            }

                            // Group chats are left out of range fetching, unread counting and the
                            // reconciliation below.
                            if (conv != null && conv.isGroupChat == false) {
                                listOfNumberOfUnreadMessages.add(fetchedConversation.unreadMessages)
                                numberOfUnreadMessages += fetchedConversation.unreadMessages
                                // fetch at least 50 recent messages, or all unread ones
                                if (fetchedConversation.unreadMessages > 50) {
                                    fetchRangeRevision(conv, 0, fetchedConversation.unreadMessages)
                                } else
                                    fetchRangeRevision(conv, 0, 50)

                                im.setSyncMe(false)
                                val externalId = im.externalId
                                val existingInDb = imData.getMessageByExternalId(externalId)
                                // Absent locally means insert; otherwise the message is only
                                // queued for mark-read when the server copy is read and the local
                                // one is not, or for removal when the server copy is deleted and
                                // the local one is not.
                                if (existingInDb == null) {
                                    // A conversationId of -1 means the conversation was only just
                                    // created above, so the message is attached through the
                                    // conversation's remote key instead of its id.
                                    if (im.conversationId == null || im.conversationId!! != -1L) {
                                        imData.addMessage(im)
                                    } else {
                                        val key = conv.remoteKey
                                        imData.addMessage(im, key)
                                    }
                                } else if (existingInDb.isRead.not() && im.isRead) {
                                    imsToMarkAsRead.add(im)
                                } else if (existingInDb.deleted.not() && im.deleted) {
                                    imsToRemove.add(im)

                                }

                                // server reports no unread messages: mark local unread ones read if all of them are synced
                                conv.id?.apply {
                                    val unreadMessagesForConv = imData.getUnreadMessagesForConversation(this)
                                    if (unreadMessagesForConv.isNotEmpty() && fetchedConversation.unreadMessages == 0) {
                                        // Any unread local message not yet synced blocks the bulk
                                        // mark-read, so messages not yet confirmed by the server
                                        // are not marked read here.
                                        if (unreadMessagesForConv.all { dataInfo -> dataInfo.isAlreadySynced == true }) {
                                            imData.markMessagesRead(conv)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else
                Log.w(TAG, "onFetchConversationComplete - fetched conversation has no latest msg info.")
        }

        if (imsToMarkAsRead.size > 0) {
            imData.markMessagesRead(imsToMarkAsRead)
        }
        if (imsToRemove.size > 0) {
            imData.removeBulkMessages(imsToRemove)
        }
        Log.d(TAG, "onFetchConversationComplete - numberOfUnreadMessages: $numberOfUnreadMessages")
        if (numberOfUnreadMessages > 0) {
            notifySynced()
        }
        // Set after every page, even one with no items, so readers of isReady see the fetch as
        // finished.
        RemoteSyncConnectionManager.isReady.set(true)
    }

    /**
     * Chat-repository counterpart of handleOnFetchConversationCompleteOld. New chats are inserted
     * at once, new messages are collected and inserted in one addMessages call after the loop, and
     * SMS chats are left out instead of group chats. The blockingGet calls hold the current thread
     * until each repository call completes.
     */
    private fun handleOnFetchConversationCompleteNew(event: RemoteSyncEventHandler.OnFetchConversationComplete) {
        val fetchConversationsCompleteEvent = event.fetchConversationsCompleteEvent
        Log.d(TAG, "onFetchConversationComplete, reqID: ${fetchConversationsCompleteEvent.requestID}, size: ${fetchConversationsCompleteEvent.itemsCount}")
        remoteSyncUtil.setIsAlreadyStarted(false)
        val imsToMarkAsRead = ArrayList<Message>()
        val imsToRemove = ArrayList<Message>()
        val imsToInsert = ArrayList<Message>()

        val listOfNumberOfUnreadMessages = ArrayList<Int>()
        var numberOfUnreadMessages = 0
        val newConversations = arrayListOf<ChatData>()
        fetchConversationsCompleteEvent.itemsList.forEach { fetchedConversation ->
            if (fetchedConversation.latestMessage != null) {

                fetchedConversation.latestMessage!!.also { remoteSyncItem ->
                    convertSyncableMessageNew(remoteSyncItem).also { (im, conv) ->
                        if (im != null) {
                            if (im.chatId == -1L) {
                                // there is no conversation on local device for given remote key
                                if (conv != null) {
                                    if (newConversations.firstOrNull { item -> item.remoteAddress == conv.remoteAddress && item.type == conv.type } == null) {
                                        //create dummy conversation
                                        newConversations.add(conv)
                                        // Blocks until the chat row exists, so later lookups in
                                        // this page can find it.
                                        imData.chatRepo.addChat(conv).blockingGet()
                                    }
                                }
                            }

                            // SMS chats are skipped here, so only non-SMS chats get range fetches
                            // and unread reconciliation.
                            if (conv != null && conv.isSmsType == false) {
                                listOfNumberOfUnreadMessages.add(fetchedConversation.unreadMessages)
                                numberOfUnreadMessages += fetchedConversation.unreadMessages
                                // fetch at least 50 recent messages, or all unread ones
                                fetchRangeRevision(
                                    conv, 0,
                                    if (fetchedConversation.unreadMessages > 50) fetchedConversation.unreadMessages else 50
                                )

                                im.syncMe = false
                                val existingInDb = imData.chatRepo.getMessageByExternalId(im.externalId)
                                if (existingInDb == null) {
                                    imsToInsert.add(im)
                                } else if (existingInDb.readState != MessageReadState.READ && im.readState == MessageReadState.READ) {
                                    // A message present locally is only queued for mark-read when
                                    // the server reports it read and the local copy is not;
                                    // otherwise deletion is checked.
                                    imsToMarkAsRead.add(im)
                                } else if (existingInDb.deleted.not() && im.deleted) {
                                    imsToRemove.add(im)

                                }

                                // server reports no unread messages: mark local unread ones read if all of them are synced
                                if (conv.id != 0L) {
                                    val unreadMessagesForConv = imData.chatRepo.getUnreadMessagesForChat(conv.id, conv.type).blockingGet()
                                    if (unreadMessagesForConv.isNotEmpty() && fetchedConversation.unreadMessages == 0) {
                                        if (unreadMessagesForConv.all { dataInfo -> dataInfo.isAlreadySynced == true }) {
                                            imData.chatRepo.markReadChat(conv.id, conv.type)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else
                Log.w(TAG, "onFetchConversationComplete - fetched conversation has no latest msg info.")
        }

        // Inserts come before mark-read and delete, so the three bulk calls act on distinct sets
        // of messages gathered in one pass.
        if (imsToInsert.size > 0) {
            imData.chatRepo.addMessages(imsToInsert)
        }
        if (imsToMarkAsRead.size > 0) {
            imData.chatRepo.markRead(imsToMarkAsRead)
        }
        if (imsToRemove.size > 0) {
            imData.chatRepo.deleteMessages(imsToRemove)
        }
        Log.d(TAG, "onFetchConversationComplete - numberOfUnreadMessages: $numberOfUnreadMessages")
        if (numberOfUnreadMessages > 0) {
            notifySynced()
        }
        RemoteSyncConnectionManager.isReady.set(true)
    }

    /**
     * Handles a page of messages for one conversation on the InstantMessageData path. Items of
     * type 0 or 2 are converted, deduplicated by external ID, and kept only if they belong to an
     * existing local conversation.
     */
    private fun handleOnFetchRangeCompleteOld(event: RemoteSyncEventHandler.OnFetchRangeComplete) {
        val fetchRangeCompleteEvent = event.fetchRangeCompleteEvent
        Log.d(TAG, "onFetchRangeComplete noOfItems: ${fetchRangeCompleteEvent.itemsCount}, reqID: ${fetchRangeCompleteEvent.requestID}")

        val newOnes = ArrayList<InstantMessageData>()
        val ids = ArrayList<String>()
        var orig: InstantMessageData? = null
        for (index in 0 until fetchRangeCompleteEvent.itemsList.size) {
            val remoteSyncItem = fetchRangeCompleteEvent.itemsList[index]

            if (remoteSyncItem.itemType == 0 || remoteSyncItem.itemType == 2) { // only XMPP (0) and SMS (2) items
                // orig is overwritten on each eligible item, so after the loop it holds the last
                // converted item, and its conversation decides where the whole page is stored.
                orig = convertSyncableMessageOld(remoteSyncItem).first
                if (orig != null && ids.contains(orig.externalId) == false) {
                    ids.add(orig.externalId)
                    // The !! throws if the converted message has no conversation id; -1 (no local
                    // conversation) fails the > 0 test and is left out.
                    if (orig.conversationId!! > 0L) {
                        orig.setSyncMe(false)
                        newOnes.add(orig)
                    }
                }
            }
        }
        //only replace messages for this conversation
        if (orig != null) {
            imData.getConversationById(orig.conversationId!!)?.apply {
                // Removes the timer set under this remote key by fetchRangeRevision, which lets a
                // later range request for the same conversation through its contains check.
                remoteSyncUtil.removeTimer(this.remoteKey)
                // Offset 0 is a first page, so the conversation's messages are replaced by this
                // page; later pages only add messages whose external ID is not stored yet.
                if (fetchRangeCompleteEvent.requestOffset == 0) {
                    imData.replaceMessages(this, newOnes)
                } else {
                    imData.addMessages(newOnes.filter { imData.getMessageByExternalId(it.externalId) == null })
                }
            }
        }
        notifySynced()
    }

    /**
     * Chat-repository counterpart of handleOnFetchRangeCompleteOld; it filters the page the same
     * way and then calls notifySynced.
     */
    private fun handleOnFetchRangeCompleteNew(event: RemoteSyncEventHandler.OnFetchRangeComplete) {
        val fetchRangeCompleteEvent = event.fetchRangeCompleteEvent
        Log.d(TAG, "onFetchRangeComplete noOfItems: ${fetchRangeCompleteEvent.itemsCount}, reqID: ${fetchRangeCompleteEvent.requestID}")

        val newOnes = ArrayList<Message>()
        val ids = ArrayList<String>()
        var orig: Message?
        for (index in 0 until fetchRangeCompleteEvent.itemsList.size) {
            val remoteSyncItem = fetchRangeCompleteEvent.itemsList[index]

            if (remoteSyncItem.itemType == 0 || remoteSyncItem.itemType == 2) { // only XMPP (0) and SMS (2) items
                orig = convertSyncableMessageNew(remoteSyncItem).first
                if (orig != null && ids.contains(orig.externalId) == false) {
                    ids.add(orig.externalId)
                    // Keeps only messages not stored yet that belong to an existing chat with an
                    // id above 0.
                    if (imData.chatRepo.getMessageByExternalId(orig.externalId) == null && orig.chatId > 0L) {
                        orig.syncMe = false
                        newOnes.add(orig)
                    }
                }
            }
        }
        notifySynced()
    }


    /**
     * Applies the server's reply to a single update request on the InstantMessageData path,
     * matched by the delta's clientID. A deleted delta removes the message; otherwise server ID,
     * revision and, for incoming messages the server already had, the status are stored. The
     * pending update stored under this request ID is then removed.
     */
    private fun handleOnUpdateItemCompleteOld(event: RemoteSyncEventHandler.OnUpdateItemComplete) {
        val updateItemCompleteEvent = event.updateItemCompleteEvent
        Log.d(TAG, "onUpdateItemComplete, reqID: ${updateItemCompleteEvent.requestID}")
        val delta = updateItemCompleteEvent.delta
        val extId = delta.clientID
        val existingIm = imData.getMessageByExternalId(extId)
        existingIm?.apply {
            setSyncMe(false)
            if (delta.itemDeleted) {
                imData.removeMessage(existingIm)
                // apply is inline, so this return leaves handleOnUpdateItemCompleteOld itself and
                // skips the storage cleanup below.
                return
            }
            serverId = delta.serverID
            syncRev = updateItemCompleteEvent.revision

            Log.d(TAG, "onUpdateItemComplete, text: ${existingIm.getObfuscatedText()} revision: ${updateItemCompleteEvent.revision}, read: ${existingIm.isRead}, delta read: ${delta.itemRead}, preexists" + delta.preexists)

            // Only incoming messages the server reported as preexisting take the delta's read
            // flag: status 11 when read, 10 when not.
            if ((delta.preexists && existingIm.isIncoming)) {
                status = if (delta.itemRead) {
                    11
                } else {
                    10
                }
            }
            imData.updateMessage(existingIm)
            RemoteSyncConnectionManager.getRemoteSync(event.sipRemoteSync)?.apply {
                RemoteSyncStorage.removeUpdateItem(application, remoteSyncData, event.updateItemCompleteEvent.requestID)
            }
        }
    }

    /**
     * Chat-repository counterpart of handleOnUpdateItemCompleteOld with the same order of steps;
     * the return inside apply likewise leaves the whole method.
     */
    private fun handleOnUpdateItemCompleteNew(event: RemoteSyncEventHandler.OnUpdateItemComplete) {
        val updateItemCompleteEvent = event.updateItemCompleteEvent
        Log.d(TAG, "onUpdateItemComplete, reqID: ${updateItemCompleteEvent.requestID}")
        val delta = updateItemCompleteEvent.delta
        val extId = delta.clientID
        val existingIm = imData.chatRepo.getMessageByExternalId(extId)
        existingIm?.apply {
            syncMe = false
            if (delta.itemDeleted) {
                imData.chatRepo.deleteMessages(listOf(existingIm))
                return
            }
            serverId = delta.serverID
            syncRev = updateItemCompleteEvent.revision

            Log.d(TAG, "onUpdateItemComplete, text: ${existingIm.getObfuscatedText()} revision: ${updateItemCompleteEvent.revision}, read: ${existingIm.readState == MessageReadState.READ}, delta read: ${delta.itemRead}, preexists" + delta.preexists)

            if ((delta.preexists && existingIm.isIncoming())) {
                status = if (delta.itemRead) {
                    11
                } else {
                    10
                }
            }
            imData.chatRepo.updateMessages(listOf(existingIm))
            RemoteSyncConnectionManager.getRemoteSync(event.sipRemoteSync)?.apply {
                RemoteSyncStorage.removeUpdateItem(application, remoteSyncData, event.updateItemCompleteEvent.requestID)
            }
        }
    }

    private fun handleOnUpdateItemsComplete(event: RemoteSyncEventHandler.OnUpdateItemsComplete) {
        Log.d(TAG, "onUpdateItemsComplete, reqID: ${event.updateItemsCompleteEvent.requestID}")
    }

    /**
     * Applies a server conversation change on the InstantMessageData path. The pending
     * conversation update for this request ID is removed from storage first, whatever happens
     * next. The conversation ID needs at least three ':'-separated parts; parts 1 and 2 build the
     * XMPP buddy key, e.g. "acct:alice:example.org" yields user alice and domain example.org.
     */
    private fun handleOnConversationUpdatedOld(event: RemoteSyncEventHandler.OnConversationUpdated) {
        val conversationUpdatedEvent = event.conversationUpdatedEvent
        Log.d(TAG, "onConversationUpdated, reqID: ${conversationUpdatedEvent.requestID}, conversationID: ${conversationUpdatedEvent.conversationID}, items read: ${conversationUpdatedEvent.setItemsRead}, items deleted: ${conversationUpdatedEvent.setItemsDeleted}")

        RemoteSyncConnectionManager.getRemoteSync(event.sipRemoteSync)?.apply {
            RemoteSyncStorage.removeUpdateConversationData(application, remoteSyncData, event.conversationUpdatedEvent.requestID)
        }
        val conversationID = conversationUpdatedEvent.conversationID
        if (conversationID.contains(":")) {
            val parts = conversationID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size >= 3) {
                val userAccountName = parts[1]
                val userDomain = parts[2]
                val remoteKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, userAccountName, userDomain)
                val conversation: ImConversationData? = imData.getConversationByRemoteKeyAndType(remoteKey, ChatType.XMPP.typeId)
                if (conversation == null) {
                    return // cannot do anything without the conversation
                }
                // Per the log message, events with a positive request ID are this client's own
                // requests coming back, so they are not applied again; events with request ID 0 or
                // below are applied.
                if (conversationUpdatedEvent.requestID > 0) {
                    Log.d(TAG, "onConversationUpdated, this client, ignore event")
                    return
                }
                val areItemsRead = conversationUpdatedEvent.setItemsRead
                val areItemsDeleted = conversationUpdatedEvent.setItemsDeleted
                Log.d(TAG, "onConversationUpdated - areItemsRead: $areItemsRead, areItemsDeleted: $areItemsDeleted, conversation remote key: ${conversation.remoteKey}")
                conversation.setSyncMe(false)
                // Read-and-not-deleted resets the remote sync unread count to 0 before marking
                // every message read.
                if (areItemsRead && !areItemsDeleted) {
                    imData.setRemoteSyncUnreadMessagesCount(conversation.id!!, 0)
                    imData.markMessagesRead(conversation)
                }
                // The deleted flag is set in memory either way; a deleted conversation then loses
                // its messages, while any other change saves the conversation.
                conversation.isDeleted = areItemsDeleted
                if (areItemsDeleted) {
                    imData.removeMessages(conversation, false)
                } else {
                    imData.updateConversation(conversation)
                }
                notifySynced()
            }
        }
    }

    /**
     * Chat-repository counterpart of handleOnConversationUpdatedOld. The account is found from
     * part 1 as user-at-domain with the XMPP account type, and the chat from part 2 as its remote
     * address; a deleted conversation removes the chat instead of its messages.
     */
    private fun handleOnConversationUpdatedNew(event: RemoteSyncEventHandler.OnConversationUpdated) {
        val conversationUpdatedEvent = event.conversationUpdatedEvent
        Log.d(TAG, "onConversationUpdated, reqID: ${conversationUpdatedEvent.requestID}, conversationID: ${conversationUpdatedEvent.conversationID}, items read: ${conversationUpdatedEvent.setItemsRead}, items deleted: ${conversationUpdatedEvent.setItemsDeleted}")

        RemoteSyncConnectionManager.getRemoteSync(event.sipRemoteSync)?.apply {
            RemoteSyncStorage.removeUpdateConversationData(application, remoteSyncData, event.conversationUpdatedEvent.requestID)
        }
        val conversationID = conversationUpdatedEvent.conversationID
        if (conversationID.contains(":")) {
            val parts = conversationID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size >= 3) {
                val userAccountName = parts[1]
                val userDomain = parts[2]

                val account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(userAccountName, ImpsUtils.getAccountTypeFromConversationType((ChatType.XMPP.typeId))))
                // blockingGet holds the current thread until the lookup completes; a null result
                // ends the method.
                val chatData: ChatData? = imData.chatRepo.getChatByRemoteAddressAndType(userDomain, ChatType.XMPP, account.identifier).blockingGet()
                if (chatData == null) {
                    return // cannot do anything without the conversation
                }
                if (conversationUpdatedEvent.requestID > 0) {
                    Log.d(TAG, "onConversationUpdated, this client, ignore event")
                    return
                }
                val areItemsRead = conversationUpdatedEvent.setItemsRead
                val areItemsDeleted = conversationUpdatedEvent.setItemsDeleted
                Log.d(TAG, "onConversationUpdated - areItemsRead: $areItemsRead, areItemsDeleted: $areItemsDeleted, conversation remote key: ${chatData.remoteAddress}")
                chatData.syncMe = false
                if (areItemsRead && !areItemsDeleted) {
                    imData.setRemoteSyncUnreadMessagesCount(chatData.id, 0)
                    imData.chatRepo.markReadChat(chatData.id, chatData.type)
                }
                chatData.deleted = areItemsDeleted
                if (areItemsDeleted) {
                    imData.chatRepo.deleteChat(chatData)
                } else {
                    imData.chatRepo.updateChat(chatData)
                }
                notifySynced()
            }
        }
    }

    private fun handleOnMessageCount(event: RemoteSyncEventHandler.OnMessageCount) {
        Log.d(TAG, "onMessageCount, reqID: ${event.messageCountEvent.requestID}")
    }

    private fun handleOnTimestampDelta(event: RemoteSyncEventHandler.OnTimestampDelta) {
        Log.d(TAG, "previous difference: $clockDiff")
        // Replaces rather than accumulates; later conversions in both directions use only the
        // newest delta.
        clockDiff = event.timestampDeltaEvent.timestampDelta
        Log.d(TAG, "new difference: $clockDiff")
    }

    /**
     * Copies the server's deleted flag, content, client timestamp and server ID onto a local
     * message. If the item's recipient equals the parsed account string, or that string with its
     * domain removed, the status is 11 when read and 10 when not; any other recipient gives status
     * 2.
     */
    private fun updateExistingMessage(existingIm: InstantMessageData, remoteSyncItem: RemoteSyncItem) {
        existingIm.apply {
            deleted = remoteSyncItem.itemDeleted
            message = remoteSyncItem.content
            modTime = remoteSyncItem.clientTimestamp
            serverId = remoteSyncItem.serverID
            val account = RemoteSyncUtil.parseAccountSyncString(remoteSyncItem.account, remoteSyncItem.itemType)
            status = if (remoteSyncItem.to == account || remoteSyncItem.to == ImpsUtils.removeDomainFromAddress(account)) {
                if (remoteSyncItem.itemRead) {
                    11
                } else {
                    10
                }
            } else {
                2
            }
        }
    }

    /**
     * Same field copy and status rule as the InstantMessageData overload, applied to a Message.
     */
    private fun updateExistingMessage(existingIm: Message, remoteSyncItem: RemoteSyncItem) {
        existingIm.apply {
            deleted = remoteSyncItem.itemDeleted
            text = remoteSyncItem.content
            modificationTime = remoteSyncItem.clientTimestamp
            serverId = remoteSyncItem.serverID
            val account = RemoteSyncUtil.parseAccountSyncString(remoteSyncItem.account, remoteSyncItem.itemType)
            status = if (remoteSyncItem.to == account || remoteSyncItem.to == ImpsUtils.removeDomainFromAddress(account)) {
                if (remoteSyncItem.itemRead) {
                    11
                } else {
                    10
                }
            } else {
                2
            }
        }
    }

    /**
     * Requests one page of conversations from the connection for this key. It returns without
     * sending while a fetch is marked as started, when no connection exists for the key, or when
     * the feature is off; otherwise it starts the timer and sends a request with constant
     * arguments 0L, 0L and 50 plus the given offset.
     */
    override fun fetchConversations(offset: Int, key: RemoteSyncKey) {
        Log.d(TAG, "fetching conversations, offset: $offset")
        if (remoteSyncUtil.isAlreadyStarted()) {
            return
        }
        RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.apply {
            if (!RemoteSyncUtil.checkFeature()) {
                // apply is inline, so this return leaves fetchConversations entirely.
                return
            }

            remoteSyncUtil.setTimer()
            syncController.sendRequest(SyncRequest.FetchConversationsRequest(0L, 0L, 50, offset), this)
            Log.d(TAG, "fetchConversations")
        }
    }

    /**
     * Groups the conversations' sync IDs by the RemoteSyncKey of each conversation's account, so
     * each sync server gets one FetchConversationsListRequest. Nothing is sent while a fetch is
     * marked as started, for an empty list, when the feature is off, or when there are neither SMS
     * API accounts nor active syncable XMPP accounts.
     */
    override fun fetchConversations(listOfConversations: ArrayList<ImConversationData>) {
        if (remoteSyncUtil.isAlreadyStarted() || listOfConversations.size == 0) {
            return
        }
        Log.d(TAG, "fetching list of conversations")

        // Unlike onChannelStateChanged, SMS API accounts are counted here whether or not they are
        // enabled.
        val xmppRegisteredAccounts = accountsCtrl.getAccounts(IAccountsFilter { acc -> acc.type == EAccountType.SmsApi })
        xmppRegisteredAccounts.addAll(RemoteSyncUtil.getActiveSyncableXmppAccounts())

        val connectionsConversationIds = HashMap<RemoteSyncKey, ArrayList<String>>()

        for (item in listOfConversations) {
            val connectedAccount = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(item.accountId, ImpsUtils.getAccountTypeFromConversationType(item.type)))
            connectedAccount.apply {
                val key = RemoteSyncKey(this.type, this.getStr(EAccountSetting.RemoteSyncServer))
                if (connectionsConversationIds.containsKey(key)) {
                    connectionsConversationIds[key]?.add(createConversationID(item))
                } else {
                    connectionsConversationIds[key] = ArrayList<String>().apply { this.add(createConversationID(item)) }
                }
            }
        }
        for ((key, id) in connectionsConversationIds) {
            // The checks do not depend on the key, so either every key is skipped or every key
            // with a live connection gets a request.
            if (!RemoteSyncUtil.checkFeature() || xmppRegisteredAccounts.isEmpty()) {
                continue
            }
            remoteSyncUtil.setTimer()
            RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.apply {
                syncController.sendRequest(SyncRequest.FetchConversationsListRequest(id), this)
            }
            Log.d(TAG, "fetchConversations for list")
        }
    }

    /**
     * Asks the server for a range of messages in one conversation. Group chats are skipped, as is
     * any remote key that already has a running timer, so at most one range request per
     * conversation is in flight until handleOnFetchRangeCompleteOld removes the timer. Item types
     * are [0], or [2] for SMS conversations.
     */
    override fun fetchRangeRevision(conversation: ImConversationData, offset: Int, numberOfMessages: Int) {
        if (conversation.isGroupChat) {
            return
        }
        if (remoteSyncUtil.contains(conversation.remoteKey)) {
            return
        }

        val connectedAccount = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, ImpsUtils.getAccountTypeFromConversationType(conversation.type)))

        connectedAccount?.apply {
            val key = RemoteSyncKey(this.type, this.getStr(EAccountSetting.RemoteSyncServer))

            if (remoteSyncUtil.remoteSyncEnabled(conversation)) {
                val accountSyncString = RemoteSyncUtil.createAccountSyncString(conversation.accountId, ImpsUtils.getAccountTypeFromConversationType(conversation.type))
                val conversationID = createConversationID(conversation)
                val itemTypeList = arrayListOf(0)
                if (conversation.isSMSType) {
                    itemTypeList.clear()
                    itemTypeList.add(2)
                }
                // The timer is set before the connection lookup, so a missing connection still
                // blocks further range requests for this remote key until the timer is removed.
                remoteSyncUtil.setTimer(conversation.remoteKey)
                RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.apply {
                    val req = SyncRequest.FetchRangeRevisionRequest(
                        0L,
                        0L,
                        itemTypeList,
                        conversationID,
                        accountSyncString,
                        false,
                        numberOfMessages,
                        offset,
                        false
                    )
                    syncController.sendRequest(req, this)
                }
                Log.d(TAG, "fetchRangeRevision: id: $conversation" + "lowest: 0 highest: 0 :offest $offset")
            }
        }
    }

    /**
     * ChatData counterpart of the ImConversationData overload: chat rooms are skipped,
     * deduplication uses the remote address, and the item type is 2 for SMS chats and 0 otherwise.
     */
    override fun fetchRangeRevision(conversation: ChatData, offset: Int, numberOfMessages: Int) {
        if (conversation.type == ChatType.CHAT_ROOM) {
            return
        }
        if (remoteSyncUtil.contains(conversation.remoteAddress)) {
            return
        }

        val connectedAccount = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, ImpsUtils.getAccountTypeFromConversationType(conversation.type.typeId)))

        // The account is read without a null check, so the lookup has to return an account for
        // this chat.
        val key = RemoteSyncKey(connectedAccount.type, connectedAccount.getStr(EAccountSetting.RemoteSyncServer))

        if (remoteSyncUtil.remoteSyncEnabled(conversation)) {
            val accountSyncString = RemoteSyncUtil.createAccountSyncString(conversation.accountId, ImpsUtils.getAccountTypeFromConversationType(conversation.type.typeId))
            val conversationID = createChatID(conversation, connectedAccount)
            val itemTypeList = arrayListOf<Int>()
            itemTypeList.add(if (conversation.isSmsType) 2 else 0)


            remoteSyncUtil.setTimer(conversation.remoteAddress)
            RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.apply {
                val req = SyncRequest.FetchRangeRevisionRequest(
                    0L,
                    0L,
                    itemTypeList,
                    conversationID,
                    accountSyncString,
                    false,
                    numberOfMessages,
                    offset,
                    false
                )
                syncController.sendRequest(req, this)
            }
            Log.d(TAG, "fetchRangeRevision")
        }
    }

    /**
     * Requests the server's message count for an account. It throws NullPointerException when no
     * connection exists for the account's key, and queues the request on the connection's queue
     * while it is not connected. Otherwise it sends it with item type 2 for SMS API accounts and 0
     * for all others.
     */
    override fun getMessageCount(account: Account) {
        val key = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer))
        val rsData = RemoteSyncConnectionManager.getRemoteSyncByKey(key)
        if (rsData == null) {
            throw NullPointerException()
        } else if (!RemoteSyncConnectionManager.isConnected(rsData)) {
            val queue = RemoteSyncConnectionManager.getRemoteSyncQueue(rsData.sipRemoteSync)
            queue?.apply {
                addPendingGetMessagesCount(account)
            }
            return
        }
        val itemTypeList = arrayListOf<Int>()
        if (account.type == EAccountType.SmsApi) {
            itemTypeList.add(2)
        } else {
            itemTypeList.add(0)
        }
        syncController.sendRequest(SyncRequest.GetMessageCountRequest(RemoteSyncUtil.createAccountSyncString(account), itemTypeList), rsData)
        Log.d(TAG, "getMessageCount")
    }

    /**
     * Hands imData the set of accounts with RemoteSyncEnabled, each written as type, '|', user
     * name, '@' and the Domain setting passed through removePortFromDomain. Account type and
     * enabled state are not checked here, and the set drops duplicate strings.
     */
    private fun updateSyncableAccounts() {
        val remoteSyncSyncableAccounts = hashSetOf<String>()
        val allAccounts = accountsCtrl.getAccounts()
        for (registeredAccount in allAccounts) {
            registeredAccount.apply {
                if (this.getBool(EAccountSetting.RemoteSyncEnabled)) {
                    remoteSyncSyncableAccounts.add("${this.type}|${this.getStr(EAccountSetting.UserName)}" +
                            "@${ImpsUtils.removePortFromDomain(this.getStr(EAccountSetting.Domain))}")
                }
            }
        }
        imData.updateSyncableAccounts(remoteSyncSyncableAccounts)
    }

    /**
     * Events are observed on the connection manager's executor rather than the emitting thread,
     * and each is passed to syncController.handleEvent; an error is logged and, as in RxJava, ends
     * this subscription.
     */
    private fun listenRemoteSyncEvents(rs: RemoteSync) {
        Log.d(TAG, "Listener of remote sync events attached.")
        compositeDisposable += rs.observable.observeOn(Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor)).subscribe(
            {
                syncController.handleEvent(it, rs)
            }, {
                Log.e(TAG, "Error occurred while listening to remote sync events. Error: $it")
            })
    }

    /**
     * Reacts to final registration states by bringing sync connections in line with the current
     * accounts. Transitional Registering and Unregistering states are ignored. Active syncable
     * XMPP accounts and enabled SMS API accounts are grouped into one RemoteSyncData per key, then
     * on the executor each key's connection is created or reconnected. If no such accounts remain,
     * the connection for the changed account is disposed.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        // Leaves only when the account is not XMPP and the channel is not XMPP either; either
        // condition alone is enough to go on.
        if (account.type != EAccountType.Xmpp && channel.channel != ERegistrationChannel.Xmpp) {
            return
        }
        if (!RemoteSyncUtil.checkFeature()) {
            return
        }
        if (state.state == ERegistrationState.Registering || state.state == ERegistrationState.Unregistering) {
            return
        }
        val xmppRegisteredAccounts = RemoteSyncUtil.getActiveSyncableXmppAccounts()
        val smsAccounts = accountsCtrl.getAccounts(IAccountsFilter { acc -> acc.type == EAccountType.SmsApi && acc.isEnabled })
        xmppRegisteredAccounts.addAll(smsAccounts)
        // Keys are built on the calling thread, before the work moves to the executor.
        val keys = populateMapKeys(xmppRegisteredAccounts)

        RemoteSyncConnectionManager.remoteSyncExecutor.execute {
            keys.forEach { (key, remoteSyncData) ->
                val existingRemoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey(key)
                if (existingRemoteSync == null) {
                    // create if not exists
                    val remoteSync = RemoteSyncConnectionManager.createRemoteSync(remoteSyncApi
                        ?: throw NullPointerException(), key, remoteSyncData)
                    listenRemoteSyncEvents(remoteSync)
                    compositeDisposable += syncController.init(application, remoteSync.remoteSyncData)
                    remoteSync.connect()
                } else {
                    // connect
                    RemoteSyncConnectionManager.connect(existingRemoteSync)
                }
            }
            //disconnect when accounts not exist
            if (xmppRegisteredAccounts.isEmpty()) {
                val key = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer))
                RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.apply {
                    RemoteSyncConnectionManager.dispose(this)
                    syncController.dispose(application, this.remoteSyncData)
                }
            }
            // Runs last on the executor, so imData gets the syncable-account set after connections
            // have changed.
            updateSyncableAccounts()
        }
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // onChannelStateChanged handles that part
    }

    /**
     * Connection setup is driven by onChannelStateChanged; this override only logs when the
     * feature is off or remoteSyncApi is not yet set.
     */
    override fun onAccountsChanged(changeInfo: AccountsChangeInfo) {
        Log.d(TAG, "handleConnection: remoteSyncApi: \$remoteSyncApi")
        if (!RemoteSyncUtil.checkFeature() || remoteSyncApi == null) {
            Log.d(TAG, "cannot handle connection, remoteSyncApi: \$remoteSyncApi")

            return
        }
    }

    /**
     * Groups accounts by type plus RemoteSyncServer. The first account for a key sets the account
     * type and password, and later ones only append their account sync strings. For example, two
     * XMPP accounts on one server give one RemoteSyncData with two sync strings and the first
     * account's password.
     */
    private fun populateMapKeys(addedAccounts: List<Account>): HashMap<RemoteSyncKey, RemoteSyncData> {
        val connectionsKeyMap = HashMap<RemoteSyncKey, RemoteSyncData>()
        addedAccounts.forEach { acct ->
            val server = acct.getStr(EAccountSetting.RemoteSyncServer)
            val userPass = acct.getStr(EAccountSetting.RemoteSyncPassword)
            val key = RemoteSyncKey(acct.type, server)
            if (!connectionsKeyMap.containsKey(key)) {
                connectionsKeyMap[key] = RemoteSyncData(key).apply {
                    this.accountSyncString.add(RemoteSyncUtil.createAccountSyncString(acct))
                    this.accountType = acct.type
                    this.password = userPass
                }
            } else {
                connectionsKeyMap[key]?.apply {
                    this.accountSyncString?.apply {
                        this.add(RemoteSyncUtil.createAccountSyncString(acct))
                    }
                }
            }
        }
        return connectionsKeyMap
    }

    fun handleAppInBackground() {
        // Delegates directly to the connection manager.
        RemoteSyncConnectionManager.handleAppInBackground()
    }

    fun handleAppInForeground() {
        remoteSyncApi?.apply { }
    }

    /**
     * Builds the outgoing server item for a local InstantMessageData. SMS API items use the bare
     * external ID as unique ID and other items "externalId:threadId". SMS API addresses are cut at
     * the first '@'. Direction sets state, to and from, with the local account as recipient for
     * incoming messages. The timestamp is shifted by clockDiff, and a server ID is set only when
     * one is known (non-zero).
     */
    private fun convertImToSyncableMessage(im: InstantMessageData, account: Account, conversation: ImConversationData): RemoteSyncItem {
        val remoteSyncItem = RemoteSyncItem()
        val accountSyncString = RemoteSyncUtil.createAccountSyncString(account)
        remoteSyncItem.uniqueID = if (account.type == EAccountType.SmsApi) {
            im.externalId
        } else {
            createUniqueID(im.externalId, im.xmppThreadId)
        }
        remoteSyncItem.conversationID = createConversationID(conversation)
        remoteSyncItem.account = accountSyncString
        var cpAddr = account.userAtDomain
        var theirAddr = im.remoteAddress
        if (account.type == EAccountType.SmsApi) {
            cpAddr?.apply {
                val indexOfAt = this.indexOf("@")
                if (this.contains("@")) {
                    // removes domain
                    cpAddr = this.substring(0, indexOfAt)
                }
            }
            theirAddr?.apply {
                if (this.contains("@")) {
                    // removes domain
                    theirAddr = this.substring(0, this.indexOf("@"))
                }
            }
        }
        // A message that is neither incoming nor outgoing keeps empty to and from strings and no
        // state.
        var toString: String? = ""
        var fromString: String? = ""
        when {
            im.isIncoming -> {
                remoteSyncItem.state = 1 // incoming
                toString = cpAddr
                fromString = theirAddr
            }
            im.isOutgoing -> {
                remoteSyncItem.state = 0 // outgoing
                toString = theirAddr
                fromString = cpAddr
            }
        }
        remoteSyncItem.to = toString
        remoteSyncItem.from = fromString
        remoteSyncItem.content = im.message
        remoteSyncItem.contentType = "text/utf8"
        remoteSyncItem.clientID = im.externalId
        val timestamp = im.time
        with(remoteSyncItem) {
            remoteSyncItem.clientTimestamp = (timestamp + clockDiff)
            // debug code
            Log.d(
                TAG, "timestamp, client: $timestamp, clockDiff: $clockDiff, sum: " +
                        "${(timestamp + clockDiff)}"
            )
            // Formats the local time for the log only, with an English-locale calendar and a
            // 12-hour "hh" field; the item's timestamp is set above.
            val cal = Calendar.getInstance(Locale.ENGLISH)
            cal.timeInMillis = timestamp
            val date = DateFormat.format("dd-MM-yyyy hh:mm:ss", cal).toString()
            Log.d(TAG, "timestamp, client: $date, clockDiff: $clockDiff")

            itemDeleted = im.deleted
            itemRead = im.isRead
            itemType = when {
                account.type == EAccountType.SmsApi -> 2
                else -> 0
            }
            if (im.serverId != 0L) {
                remoteSyncItem.serverID = im.serverId
            }
            // Source is 1 for outgoing messages and 0 for everything else, including messages that
            // are neither incoming nor outgoing.
            if (im.isOutgoing) {
                source = 1
            } else {
                source = 0
            }
        }
        return remoteSyncItem
    }

    /**
     * Message counterpart of the InstantMessageData converter: same ID, address, direction and
     * timestamp rules, using createChatID for the conversation ID and the read state for itemRead.
     */
    private fun convertImToSyncableMessage(im: Message, account: Account, conversation: ChatData): RemoteSyncItem {
        val remoteSyncItem = RemoteSyncItem()
        val accountSyncString = RemoteSyncUtil.createAccountSyncString(account)
        remoteSyncItem.uniqueID = if (account.type == EAccountType.SmsApi) {
            im.externalId
        } else {
            createUniqueID(im.externalId, im.xmppThreadIdValid)
        }
        remoteSyncItem.conversationID = createChatID(conversation, account)
        remoteSyncItem.account = accountSyncString
        var cpAddr = account.userAtDomain
        var theirAddr = im.remoteAddress
        if (account.type == EAccountType.SmsApi) {
            cpAddr?.apply {
                val indexOfAt = this.indexOf("@")
                if (this.contains("@")) {
                    // removes domain
                    cpAddr = this.substring(0, indexOfAt)
                }
            }
            theirAddr?.apply {
                val indexOfAt = this.indexOf("@")
                if (this.contains("@")) {
                    // removes domain
                    theirAddr = this.substring(0, indexOfAt)
                }
            }
        }
        var toString: String? = ""
        var fromString: String? = ""
        when {
            im.isIncoming() -> {
                remoteSyncItem.state = 1 // incoming
                toString = cpAddr
                fromString = theirAddr
            }
            im.isOutgoing() -> {
                remoteSyncItem.state = 0 // outgoing
                toString = theirAddr
                fromString = cpAddr
            }
        }
        remoteSyncItem.to = toString
        remoteSyncItem.from = fromString
        remoteSyncItem.content = im.text
        remoteSyncItem.contentType = "text/utf8"
        remoteSyncItem.clientID = im.externalId
        val timestamp = im.creationTime
        with(remoteSyncItem) {
            remoteSyncItem.clientTimestamp = (timestamp + clockDiff)
            // debug code
            Log.d(
                TAG, "timestamp, client: $timestamp, clockDiff: $clockDiff, sum: " +
                        "${(timestamp + clockDiff)}"
            )
            val cal = Calendar.getInstance(Locale.ENGLISH)
            cal.timeInMillis = timestamp
            val date = DateFormat.format("dd-MM-yyyy hh:mm:ss", cal).toString()
            Log.d(TAG, "timestamp, client: $date, clockDiff: $clockDiff")

            itemDeleted = im.deleted
            itemRead = im.readState == MessageReadState.READ
            itemType = when {
                account.type == EAccountType.SmsApi -> 2
                else -> 0
            }
            if (im.serverId != 0L) {
                remoteSyncItem.serverID = im.serverId
            }
            if (im.isOutgoing()) {
                source = 1
            } else {
                source = 0
            }
        }
        return remoteSyncItem
    }

    /*
     * Separates instant message external ID and xmpp threadID
     * uid format: external ID:thread ID
     * @param uid unique message id
     *
     * @return pair of: InstantMessageData external ID, thread ID
     */
    private fun parseUid(uid: String?): Pair<String, String> {
        var mId = StringBuilder()
        var tId = StringBuilder()
        if (uid == null) {
            Log.e(TAG, "parseUid error, uid is null")
            return mId.toString() to tId.toString()
        }
        if (uid.contains(":")) {
            val array = uid.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Only an even part count of 4 or more is split in half; 2, 3, 5 and other odd counts
            // fall back to splitting at the last ':'.
            if (array.size >= 4 && array.size % 2 == 0) {
                // first half holds the external ID parts, second half the thread ID parts
                for (i in 0 until array.size / 2) {
                    mId.append(array[i])
                    mId.append(":")
                }
                // Drops the trailing ':' appended after the last part.
                mId = StringBuilder(mId.substring(0, mId.length - 1))
                for (i in (array.size / 2) until array.size) {
                    tId.append(array[i])
                    tId.append(":")
                }
                tId = StringBuilder(tId.substring(0, tId.length - 1))
            } else { //it's a regular id
                val lastIndex = uid.lastIndexOf(":")
                mId = StringBuilder(uid.substring(0, lastIndex))
                tId = StringBuilder(uid.substring(lastIndex + 1))
            }

            if (array.size > 2) {
                Log.d(
                    TAG, "parseUid - uid = $uid has more than 2 ':' chars. Parse " +
                            "results mId = $mId tId = $tId"
                )
            }
        } else {
            mId = StringBuilder(uid)
        }

        return mId.toString() to tId.toString()
    }

    /**
     * Pairs the stanza ID with the thread ID, giving "id:" when the thread ID is null and "" when
     * the stanza ID is empty; parseUid reads "id:" back as external ID "id" with an empty thread
     * ID.
     */
    private fun createUniqueID(stanzaID: String, threadID: String?): String {
        return if (!TextUtils.isEmpty(stanzaID)) {
            "${stanzaID}:${threadID.orEmpty()}"
        } else ""
    }

    /**
     * Builds "<account sync string>:<peer>", where the peer is the remote key for group chats and
     * otherwise the address taken from the participants. For SMS API conversations the peer is cut
     * at its last '@'.
     */
    private fun createConversationID(conversation: ImConversationData): String {
        val accountSync = RemoteSyncUtil.createAccountSyncString(conversation.accountId, ImpsUtils.getAccountTypeFromConversationType(conversation.type))
        var remoteKey = if (conversation.isGroupChat) conversation.remoteKey else BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants)
        if (conversation.isSMSApiType) {
            remoteKey?.apply {
                if (this.contains("@")) {
                    // removes domain
                    remoteKey = this.substring(0, this.lastIndexOf("@"))
                }
            }
        }
        return "$accountSync:$remoteKey"
    }

    /**
     * Builds "<account sync string>:<remote address>" from the account's own user-at-domain and
     * type; SMS chats have their remote address cut at its last '@'.
     */
    private fun createChatID(conversation: ChatData, account: Account): String {
        val accountSync = RemoteSyncUtil.createAccountSyncString(account.userAtDomain, account.type)
        var remoteKey = conversation.remoteAddress
        if (conversation.isSmsType) {
            remoteKey?.apply {
                if (this.contains("@")) {
                    // removes domain
                    remoteKey = this.substring(0, this.lastIndexOf("@"))
                }
            }
        }
        return "$accountSync:$remoteKey"
    }

    /**
     * Splits a remote sync conversation ID of the form <account ID>:<ID>:<ID>
     * @return pair of the second and third parts, or a pair of empty strings if there are fewer than three parts
     */
    private fun parseRemoteSyncConversationId(remoteSyncConversationId: String): Pair<String, String> {
        // Trailing empty parts are dropped first, so "a:b:" has only two parts and gives two empty
        // strings.
        val conversationIdParts = remoteSyncConversationId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return when {
            conversationIdParts.size >= 3 -> conversationIdParts[1] to conversationIdParts[2]
            else -> "" to ""
        }
    }

    /**
     * Turns a server item into a Message plus its chat, or two nulls when the item's account
     * string cannot be parsed. When no chat exists for the computed buddy key, the message gets
     * chatId -1 and the returned ChatData has id 0 and is not stored, so the caller must insert
     * it.
     */
    private fun convertSyncableMessageNew(remoteSyncItem: RemoteSyncItem): Pair<Message?, ChatData?> {
        val toString = remoteSyncItem.to
        val fromString = remoteSyncItem.from
        val uniqueIds = parseUid(remoteSyncItem.uniqueID)
        val externalId = uniqueIds.first
        val xmppThreadId = uniqueIds.second

        // local account the item belongs to
        val account = RemoteSyncUtil.parseAccountSyncString(remoteSyncItem.account, remoteSyncItem.itemType)
        if (TextUtils.isEmpty(account)) {
            return Pair(null, null)
        }

        var messageStatus: Int
        var localJid: String
        var remoteJid: String
        // A recipient equal to the account string, or to it without its domain, means incoming:
        // status 11 if read, 10 otherwise, and the sender is the remote party; any other item is
        // status 2 with the recipient as the remote party.
        when {
            (toString == account || toString == ImpsUtils.removeDomainFromAddress(account)) -> {
                messageStatus = if (remoteSyncItem.itemRead) {
                    11
                } else {
                    10
                }
                localJid = toString
                remoteJid = fromString
            }
            else -> {
                messageStatus = 2
                localJid = fromString
                remoteJid = toString
            }
        }
        // An empty local address falls back to the account string parsed from the item.
        if (TextUtils.isEmpty(localJid)) {
            localJid = account
        }

        // With neither from nor to, the remote party comes from the conversation ID: outgoing
        // items (state 0) take its third part with status 2, and all others take its second part
        // with status 11.
        if (TextUtils.isEmpty(fromString) && TextUtils.isEmpty(toString)) {
            // no from or to present, take the remote party from the conversation ID
            val conversationId = remoteSyncItem.conversationID
            val parts = parseRemoteSyncConversationId(conversationId)
            if (remoteSyncItem.state == 0) { // outgoing state
                remoteJid = parts.second
                messageStatus = 2
            } else {
                remoteJid = parts.first
                messageStatus = 11
            }
        }

        // Both timestamps have clockDiff subtracted, reversing the shift applied when items are
        // sent.
        val message = Message(
            status = messageStatus,
            creationTime = remoteSyncItem.clientTimestamp - clockDiff,
            modificationTime = remoteSyncItem.clientTimestamp - clockDiff,
            text = remoteSyncItem.content,
            externalId = externalId,
            deleted = remoteSyncItem.itemDeleted,
            serverId = remoteSyncItem.serverID,
            remoteAddress = remoteJid,
            xmppThreadIdValid = xmppThreadId
        )
        val type: ChatType
        val accountType: EAccountType
        // The suffix is added after the Message is built, so the buddy key carries it while the
        // message's remoteAddress does not.
        if (remoteSyncItem.itemType == 2) { //sms
            type = ChatType.SMS_API
            accountType = EAccountType.SmsApi
            localJid += "@messages.example"
            remoteJid += "@messages.example"
        } else {
            type = ChatType.XMPP
            accountType = EAccountType.Xmpp
        }

        val accountAtDomain = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(account, accountType))
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(accountType, localJid, remoteJid)
        var dummyChat: ChatData? = imData.chatRepo.getChatByRemoteAddressAndType(buddyKey, type, accountAtDomain.identifier).blockingGet()

        val dummyParticipants = hashSetOf(Jid.fromString(remoteJid))
        if (dummyChat != null) {
            message.chatId = dummyChat.id
        } else {
            //dummy chat
            message.chatId = -1L
            dummyChat = ChatData(0L, type, dummyParticipants, accountAtDomain.identifier, message.modificationTime, "", false)
        }
        return Pair(message, dummyChat)
    }


    /**
     * InstantMessageData counterpart of convertSyncableMessageNew. Here the account string is
     * replaced by the local address when that is non-empty, so the conversation key and a new
     * conversation's account ID are built from it. A missing conversation gives conversationId -1
     * and a built, unstored conversation with contact ID -1 and the remote key as participants.
     */
    private fun convertSyncableMessageOld(remoteSyncItem: RemoteSyncItem): Pair<InstantMessageData?, ImConversationData?> {
        val toString = remoteSyncItem.to
        val fromString = remoteSyncItem.from
        val uniqueIds = parseUid(remoteSyncItem.uniqueID)
        val externalId = uniqueIds.first
        val xmppThreadId = uniqueIds.second
        var account = RemoteSyncUtil.parseAccountSyncString(remoteSyncItem.account, remoteSyncItem.itemType)
        if (TextUtils.isEmpty(account)) {
            return Pair(null, null)
        }
        var messageStatus: Int
        var remoteJid: String
        val localJid: String
        when {
            (toString == account || toString == ImpsUtils.removeDomainFromAddress(account)) -> {
                remoteJid = fromString
                localJid = toString
                messageStatus = if (remoteSyncItem.itemRead) {
                    11
                } else {
                    10
                }
            }
            else -> {
                remoteJid = toString
                localJid = fromString
                messageStatus = 2

            }
        }
        // Only a non-empty local address replaces the account string; an empty one keeps the
        // parsed account.
        if (TextUtils.isEmpty(localJid) == false) {
            account = localJid
        }

        if (TextUtils.isEmpty(fromString) && TextUtils.isEmpty(toString)) {
            // no from or to present, take the remote party from the conversation ID
            val conversationId = remoteSyncItem.conversationID
            val parts = parseRemoteSyncConversationId(conversationId)
            if (remoteSyncItem.state == 0) { // outgoing state
                remoteJid = parts.second
                messageStatus = 2
            } else {
                remoteJid = parts.first
                messageStatus = 11
            }
        }

        val instantMessageData = InstantMessageData.InstantMessageDataBuilder()
            .setMessage(remoteSyncItem.content)
            .setStatus(messageStatus)
            .setTime(remoteSyncItem.clientTimestamp - clockDiff)
            .setModTime(remoteSyncItem.clientTimestamp - clockDiff)
            .setDeleted(remoteSyncItem.itemDeleted)
            .setExternalId(externalId)
            .setRemoteAddress(remoteJid)
            .setServerId(remoteSyncItem.serverID)
            .setXmppThreadId(xmppThreadId)
            .createInstantMessageData()

        val type: ChatType
        val accountType: EAccountType
        if (remoteSyncItem.itemType == 2) {
            type = ChatType.SMS_API
            accountType = EAccountType.SmsApi
            account += "@messages.example"
            remoteJid += "@messages.example"
        } else {
            type = ChatType.XMPP
            accountType = EAccountType.Xmpp
        }

        val remoteKey = BuddyKeyUtils.getNewBuddyKey(accountType, account, remoteJid)
        var conversationImConversationData: ImConversationData? = imData.getConversationByRemoteKeyAndType(remoteKey, type.typeId)

        if (conversationImConversationData != null) {
            instantMessageData.setConversationId(conversationImConversationData.id)
        } else {
            instantMessageData.setConversationId(-1L) //conversation not present on local device
            conversationImConversationData = ImConversationData.ImConversationDataBuilder().setAccountId(account)
                .setRemoteKey(remoteKey)
                .setContactId(-1)
                .setDeleted(false)
                .setModTime(instantMessageData.modTime)
                .setType(type.typeId)
                .setDisplayName("")
                .setParticipants(remoteKey)
                .createImConversationData()
        }

        return Pair(instantMessageData, conversationImConversationData)
    }

    /**
     * Sends one new local message to the server. Group chats are skipped, and nothing is sent when
     * the account's key has no connection or remote sync is disabled for the account. The !! in
     * the log line throws if the message has no conversation id.
     */
    override fun syncNewMessage(conversation: ImConversationData, im: InstantMessageData) {
        if (conversation.isGroupChat) {
            return
        }

        val conversationAccount = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, ImpsUtils.getAccountTypeFromConversationType(conversation.type)))
        val key = RemoteSyncKey(conversationAccount.type, conversationAccount.getStr(EAccountSetting.RemoteSyncServer))
        RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.apply {
            Log.d(TAG, "syncNewMessage for conversation: ${im.conversationId!!}")
            if (RemoteSyncUtil.remoteSyncEnabled(conversationAccount)) {
                Log.d(TAG, "syncNewMessage id: ${im.externalId} read: ${im.isRead}")
                syncItem(this, convertImToSyncableMessage(im, conversationAccount, conversation))
            }
        }
    }

    private fun syncItem(remoteSync: RemoteSync, remoteSyncItem: RemoteSyncItem) {
        syncController.sendRequest(SyncRequest.SyncItemRequest(remoteSyncItem), remoteSync)
    }

    /*  bulk synchronize */
    override fun syncNewMessages(listOfMessages: List<InstantMessageData>) {
        if (listOfMessages.isEmpty()) {
            return
        }
        val rsItems = HashMap<RemoteSyncKey, ArrayList<RemoteSyncItem>>()
        for (message in listOfMessages) {
            val conversation: ImConversationData? = imData.getConversationById(message.conversationId!!)
            Log.d(TAG, "syncNewMessage for conversation: ${message.conversationId!!}")
            if (conversation == null) {
                Log.e(TAG, "Cannot find conversation for given id: ${message.conversationId!!}")
                continue
            }
            if (conversation.isGroupChat || !remoteSyncUtil.remoteSyncEnabled(conversation)) {
                continue
            }
            val conversationAccount = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, ImpsUtils.getAccountTypeFromConversationType(conversation.type)))
            val key = RemoteSyncKey(conversationAccount.type, conversationAccount.getStr(EAccountSetting.RemoteSyncServer))
            Log.d(TAG, "syncNewMessage id: ${message.externalId} read: ${message.isRead}")
            val remoteSyncItem = convertImToSyncableMessage(message, conversationAccount, conversation)
            if (rsItems.containsKey(key)) {
                rsItems[key]?.add(remoteSyncItem)
            } else {
                rsItems[key] = ArrayList<RemoteSyncItem>().apply { this.add(remoteSyncItem) }
            }
        }
        rsItems.forEach { (key, value) ->
            RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.also {
                syncItems(it, value)
            }
        }
    }

    /**
     * ChatData counterpart of fetchConversations with a list: accounts are looked up by the chat's
     * account ID, chats with no account are skipped, and isReady is set to false before each list
     * request. The fetch-complete handlers set it back to true.
     */
    override fun fetchChats(listOfChats: ArrayList<ChatData>) {
        if (remoteSyncUtil.isAlreadyStarted() || listOfChats.size == 0) {
            return
        }
        Log.d(TAG, "fetching list of conversations")

        val xmppRegisteredAccounts = accountsCtrl.getAccounts(IAccountsFilter { acc -> acc.type == EAccountType.SmsApi })
        xmppRegisteredAccounts.addAll(RemoteSyncUtil.getActiveSyncableXmppAccounts())

        val connectionsChatIds = HashMap<RemoteSyncKey, ArrayList<String>>()

        for (chat in listOfChats) {
            val connectedAccount = BriaGraph.accounts.getAccount(chat.accountId)
            connectedAccount?.apply {
                val key = RemoteSyncKey(this.type, this.getStr(EAccountSetting.RemoteSyncServer))
                if (connectionsChatIds.containsKey(key)) {
                    connectionsChatIds[key]?.add(createChatID(chat, this))
                } else {
                    connectionsChatIds[key] = ArrayList<String>().apply { this.add(createChatID(chat, connectedAccount)) }
                }
            }
        }
        for ((key, ids) in connectionsChatIds) {
            if (!RemoteSyncUtil.checkFeature() || xmppRegisteredAccounts.isEmpty()) {
                continue
            }
            remoteSyncUtil.setTimer()
            RemoteSyncConnectionManager.isReady.set(false)
            RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.apply {
                syncController.sendRequest(SyncRequest.FetchConversationsListRequest(ids), this)
            }
            Log.d(TAG, "fetchConversations for list:")
        }
    }

    /**
     * Unlike the ImConversationData overload, chats are not filtered by type, and a missing
     * account returns without sending.
     */
    override fun syncNewMessage(conversation: ChatData, im: Message) {
        val conversationAccount = BriaGraph.accounts.getAccount(conversation.accountId) ?: return
        val key = RemoteSyncKey(conversationAccount.type, conversationAccount.getStr(EAccountSetting.RemoteSyncServer))
        RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.apply {
            Log.d(TAG, "syncNewMessage for conversation: ${conversation.id}")
            if (RemoteSyncUtil.remoteSyncEnabled(conversationAccount)) {
                Log.d(TAG, "syncNewMessage id: ${im.externalId} read: ${im.readState == MessageReadState.READ}")
                syncItem(this, convertImToSyncableMessage(im, conversationAccount, conversation))
            }
        }
    }

    /**
     * Chats are cached in the set by id, so messages of the same chat trigger only one blocking
     * lookup. Group XMPP chats, chats with sync disabled and chats with no account are skipped,
     * and an empty list sends nothing.
     */
    override fun syncNewMessagesNew(listOfMessages: List<Message>) {
        val rsItems = HashMap<RemoteSyncKey, ArrayList<RemoteSyncItem>>()
        val chats = linkedSetOf<ChatData>()
        for (message in listOfMessages) {
            var chat = chats.firstOrNull { it.id == message.chatId }
            if (chat == null) {
                val fetchedChat: ChatData = imData.chatRepo.getChatById(message.chatId).blockingGet()
                chats.add(fetchedChat)
                chat = fetchedChat
            }
            Log.d(TAG, "syncNewMessage for conversation: ${message.chatId}")
            if (chat.type == ChatType.GROUPCHAT_XMPP || !remoteSyncUtil.remoteSyncEnabled(chat)) {
                continue
            }
            val conversationAccount = BriaGraph.accounts.getAccount(chat.accountId) ?: continue
            val key = RemoteSyncKey(conversationAccount.type, conversationAccount.getStr(EAccountSetting.RemoteSyncServer))
            Log.d(TAG, "syncNewMessage id: ${message.externalId} read: ${message.readState == MessageReadState.READ}")
            val remoteSyncItem = convertImToSyncableMessage(message, conversationAccount, chat)
            if (rsItems.containsKey(key)) {
                rsItems[key]?.add(remoteSyncItem)
            } else {
                rsItems[key] = ArrayList<RemoteSyncItem>().apply { this.add(remoteSyncItem) }
            }
        }
        rsItems.forEach { (key, value) ->
            RemoteSyncConnectionManager.getRemoteSyncByKey(key)?.also {
                syncItems(it, value)
            }
        }
    }

    /**
     * Sends one SyncItemRequest per item, in list order, rather than one combined request.
     */
    private fun syncItems(remoteSync: RemoteSync, remoteSyncItems: List<RemoteSyncItem>) {
        remoteSyncItems.map {
            SyncRequest.SyncItemRequest(it)
        }.forEach {
            syncController.sendRequest(it, remoteSync)
        }
    }

    /**
     * Pushes a local read or delete change for one message. Null arguments, group chats, accounts
     * with sync disabled and accounts with no connection are skipped. The request carries the
     * server ID, read and deleted flags, direction 1 for incoming and 0 otherwise, and the
     * external ID.
     */
    override fun updateMessage(conversation: ImConversationData?, im: InstantMessageData?) {
        if ((im == null) || (conversation == null)) {
            return
        }
        if (conversation.isGroupChat) {
            return
        }
        val conversationAccount = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, ImpsUtils.getAccountTypeFromConversationType(conversation.type)))
        if (RemoteSyncUtil.remoteSyncEnabled(conversationAccount)) {
            Log.d(TAG, "updateMessage id:${im.externalId} read: ${im.isRead} del: ${im.deleted}")
            val conn = getConnection(conversationAccount) ?: return
            updateItem(conn, SyncRequest.UpdateItemRequest(
                im.serverId,
                im.isRead,
                im.deleted,
                if (im.isIncoming) 1 else if (im.isOutgoing) 0 else 0,
                im.externalId
            ) )
        }
    }

    /**
     * Pushes a conversation's state to the server. The items count as read only when both the
     * local unread count and the remote sync unread count are 0, and the time of the last message
     * is sent, or 0 if there is none. The !! calls throw when the conversation id or the stored
     * remote sync count is null.
     */
    override fun updateImConversation(conversation: ImConversationData) {
        val conversationAccount = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, ImpsUtils.getAccountTypeFromConversationType(conversation.type)))
        if (RemoteSyncUtil.remoteSyncEnabled(conversationAccount)) {
            val conn = getConnection(conversationAccount)
            val accountSyncString = RemoteSyncUtil.createAccountSyncString(conversationAccount)
            val conversationId = createConversationID(conversation)
            val lastMessage = imData.getLastMessageForConversation(conversation.id!!)

            var noUnreadMessages = false
            if (conversation.id != null) {
                val allUnreadItemsCount = imData.getNumberOfUnreadMessagesForConversation(conversation.id!!)
                val remoteSyncUnreadItemsCount = imData.getRemoteSyncUnreadMessagesCount(conversation.id!!)!!
                noUnreadMessages = allUnreadItemsCount == 0 && remoteSyncUnreadItemsCount == 0
            }

            Log.d(TAG, "updateImConversation key:${conversation.remoteKey}, isDeleted: ${conversation.isDeleted}, areItemsRead: $noUnreadMessages")
            val updateConversationRequest = SyncRequest.UpdateConversationRequest(
                    accountSyncString,
                    conversationId,
                    lastMessage?.time ?: 0L,
                    noUnreadMessages,
                    conversation.isDeleted
            )
            // With no connection for the account, the request is built but not sent.
            conn?.apply {
                updateConversation(this, updateConversationRequest)
            }
        }
    }

    /**
     * ChatData counterpart; it returns when the chat's account is missing, always sends time 0,
     * and needs both unread counts to be 0 to report the items as read.
     */
    override fun updateImConversation(conversation: ChatData) {
        val chatRSAccount = BriaGraph.accounts.getAccount(conversation.accountId)
        if (chatRSAccount == null) {
            return
        }
        if (RemoteSyncUtil.remoteSyncEnabled(chatRSAccount)) {
            val conn = getConnection(chatRSAccount)
            val accountSyncString = RemoteSyncUtil.createAccountSyncString(chatRSAccount)
            val conversationId = createChatID(conversation, chatRSAccount)

            val allUnreadItemsCount = imData.chatRepo.getNumberOfUnreadMessagesForChat(conversation.id, conversation.type)
            val remoteSyncUnreadItemsCount = imData.getNumberOfUnreadMessagesForConversation(conversation.id)
            val noUnreadMessages = allUnreadItemsCount == 0 && remoteSyncUnreadItemsCount == 0

            Log.d(TAG, "updateImConversation key:${conversation.remoteAddress}, isDeleted: ${conversation.deleted}, areItemsRead: $noUnreadMessages")
            val updateConversationRequest = SyncRequest.UpdateConversationRequest(
                accountSyncString,
                conversationId,
                0L,
                noUnreadMessages,
                conversation.deleted
            )
            conn?.apply {
                updateConversation(this, updateConversationRequest)
            }
        }
    }

    /**
     * Tells the sync engine that the message has changed (like read status).
     */
    override fun updateMessage(conversation: ChatData?, im: Message?) {
        if ((im == null) || (conversation == null)) {
            return
        }
        val conversationAccount = BriaGraph.accounts.getAccount(conversation.accountId) ?: return
        if (RemoteSyncUtil.remoteSyncEnabled(conversationAccount)) {
            Log.d(TAG, "updateMessage id:${im.externalId} read: ${im.readState == MessageReadState.READ} del: ${im.deleted}")
            val conn = getConnection(conversationAccount)
            conn?.apply {
                // Direction is 1 for incoming messages and 0 for outgoing or undetermined ones,
                // matching the InstantMessageData overload.
                updateItem(
                    this,
                    SyncRequest.UpdateItemRequest(
                        im.serverId,
                        im.readState == MessageReadState.READ,
                        im.deleted,
                        if (im.isIncoming()) 1 else if ((im.isOutgoing())) 0 else 0,
                        im.externalId
                    )
                )
            }
        }
    }

    private fun updateItem(remoteSync: RemoteSync, remoteSyncUpdateItemData: SyncRequest.UpdateItemRequest) {
        // Thin wrapper so update requests go through the same controller path as every other
        // request.
        syncController.sendRequest(remoteSyncUpdateItemData, remoteSync)
    }

    private fun updateConversation(remoteSync: RemoteSync, updateConversationRequest: SyncRequest.UpdateConversationRequest) {
        syncController.sendRequest(updateConversationRequest, remoteSync)
    }

    /**
     * Uses the same key form (account type plus RemoteSyncServer) as every other lookup in this
     * class; null when no connection was created for that key.
     */
    private fun getConnection(account: Account): RemoteSync? {
        return RemoteSyncConnectionManager.getRemoteSyncByKey(RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer)))
    }

    /**
     * SyncDelegate callbacks; each forwards to its private handler, and syncController was
     * constructed with this module as its delegate.
     */
    override fun onConnectionState(event: RemoteSyncEventHandler.OnConnectionState) {
        handleOnConnectionState(event)
    }

    override fun onError(event: RemoteSyncEventHandler.OnError) {
       handleOnError(event)
    }

    override fun onSetAccounts(event: RemoteSyncEventHandler.OnSetAccounts) {
        handleOnSetAccounts(event)
    }

    override fun onSyncItemsComplete(event: RemoteSyncEventHandler.OnSyncItemsComplete) {
        handleOnSyncItemsComplete(event)
    }

    override fun onNotificationUpdate(event: RemoteSyncEventHandler.OnNotificationUpdate) {
        handleOnNotificationUpdate(event)
    }

    /**
     * Routes to the InstantMessageData-based handler; onFetchRangeComplete, onUpdateItemComplete
     * and onConversationUpdate below do the same.
     */
    override fun onFetchConversationComplete(event: RemoteSyncEventHandler.OnFetchConversationComplete) {
        handleOnFetchConversationCompleteOld(event)
    }

    override fun onFetchRangeComplete(event: RemoteSyncEventHandler.OnFetchRangeComplete) {
        handleOnFetchRangeCompleteOld(event)
    }

    override fun onUpdateItemComplete(event: RemoteSyncEventHandler.OnUpdateItemComplete) {
        handleOnUpdateItemCompleteOld(event)
    }

    override fun onUpdateItemsComplete(event: RemoteSyncEventHandler.OnUpdateItemsComplete) {
        handleOnUpdateItemsComplete(event)
    }

    override fun onConversationUpdate(event: RemoteSyncEventHandler.OnConversationUpdated) {
        handleOnConversationUpdatedOld(event)
    }

    override fun onMessageCount(event: RemoteSyncEventHandler.OnMessageCount) {
        handleOnMessageCount(event)
    }

    /**
     * Replaces clockDiff, which changes the timestamps of every item converted afterwards in
     * either direction.
     */
    override fun onTimestampDelta(event: RemoteSyncEventHandler.OnTimestampDelta) {
        handleOnTimestampDelta(event)
    }

    override fun onItemsUpdated(event: RemoteSyncEventHandler.OnItemsUpdated) {

    }
}
