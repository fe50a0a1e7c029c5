package com.lanvino.common.controller.remotesync.connection

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.RemoteSyncData
import com.lanvino.common.controller.remotesync.RemoteSyncKey
import com.lanvino.common.controller.remotesync.RemoteSyncQueue
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.handler.SipRemoteSyncHandler.SipRemoteSyncAdapter
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.*
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object RemoteSyncConnectionManager {
    private val TAG = javaClass.name

    private var mRemoteSyncApi: SipRemoteSyncApi? = null

    private val mLockOnRemoveHandler = Any()

    private val mRemoteSyncQueueMap = HashMap<SipRemoteSync, RemoteSyncQueue>()
    val cachedConnections = mutableListOf<ConnectionsCashed>()

    var isReady: AtomicBoolean = AtomicBoolean(true)
    val remoteSyncExecutor = Executors.newSingleThreadScheduledExecutor()

    /**
     * Holds [RemoteSyncEventHandler] for RxJava to use to handle subscribation
     * to the handler events
     */
    private val subject = PublishSubject.create<RemoteSyncEventHandler>()
    val events: Observable<RemoteSyncEventHandler>
        get() = subject

    fun handleAppInBackground(){
    }


    fun isConnected(account: Account): Boolean{
        // Only instances of the account's type are searched; the first one containing the account
        // decides the result.
        return getRemoteSyncForAccount(
            cachedConnections.filterByType(account.type),
            account
        )?.remoteSyncData?.state == ERemoteSyncState.Connected
    }

    /**
     * Each account can have its own remote sync instance. Also one account can be associated with more than one remote sync instances.
     * This is for such case when there are more than one remote sync instances associated with the specific account type
     * and we use this function MUST return true on all of them, so only then returned value is true.
     * Otherwise, false.
     */
    fun areAllConnected(accounts: List<Account>): Boolean {
        // An empty list returns false rather than true, so "all connected" is never reported
        // without any account to check.
        if(accounts.isNullOrEmpty()){
            Log.v(TAG, "Empty account list is passed in areAllConnected()  method. This should not happened.")
            return false
        }

        // Every account must have a cached instance containing it whose state is Connected; an
        // account with no instance counts as not connected. The non-empty check above keeps reduce
        // from throwing.
        return accounts.map { acc ->
            getRemoteSyncForAccount(cachedConnections, acc)?.remoteSyncData?.state == ERemoteSyncState.Connected
        }.reduce {res, next -> res && next}
    }

    /**
     * Each account can have its own remote sync instance. Also one account can be associated with more than one remote sync instances.
     * This is for such case when there are more than one remote sync instances associated with the specific account type
     * and this function returns true when any of them has failed.
     * Otherwise, false.
     */
    fun failedConnectionsPresent(accounts: List<Account>): Boolean {
        // Empty input returns false; the check also keeps reduce below from throwing on an empty
        // list.
        if(accounts.isNullOrEmpty()){
            Log.v(TAG, "Empty account list is passed in failedConnectionsPresent()  method. This should not happened.")
            return false
        }

        // Combines the per-account results with ||, so true is returned when any account's
        // instance is in the Failed state.
        return accounts.map { acc ->
            getRemoteSyncForAccount(cachedConnections, acc)?.remoteSyncData?.state == ERemoteSyncState.Failed
        }.reduce {res, next -> res || next}
    }

    /**
     * Creates a [RemoteSync] object containing the [RemoteSyncData] instance
     * along with a sub [SipRemoteSync] instance created with a handler for the [key]
     * @param remoteSyncApi The [SipRemoteSyncApi] instance to use to create the
     * sub instance of the [RemoteSync]
     * @param remoteSyncData The [RemoteSyncData] instance to use to create the [RemoteSync]
     */
    private fun createRemoteSyncInstance(
        key: RemoteSyncKey,
        remoteSyncApi: SipRemoteSyncApi,
        remoteSyncData: RemoteSyncData
    ): RemoteSync {
        Log.d(TAG, "Create remote sync for accounts: ${remoteSyncData.accountSyncString}")
        // Creating the handler, the SDK instance and the cache entry happens under the same lock
        // that disconnect() holds while removing a handler, so a handler is never removed while
        // its instance is half registered.
        synchronized(mLockOnRemoveHandler) {
            val handler = createHandler(key)
            val remoteSync = remoteSyncApi.Create(handler)

            // The handler is stored on the data so that disconnect() can later remove exactly this
            // handler from the API.
            remoteSyncData.remoteSyncHandler = handler
            val cashedConnection = RemoteSync(
                remoteSync,
                remoteSyncData
            ).let { ConnectionsCashed(it) }

            cachedConnections.add(cashedConnection)

            // A queue is created only once per SipRemoteSync; an existing queue for the same
            // instance is kept rather than replaced.
            if (!mRemoteSyncQueueMap.containsKey(remoteSync)) {
                mRemoteSyncQueueMap[remoteSync] = RemoteSyncQueue()
            }

            return cashedConnection.remoteSync
        }
    }

    /**
     * Creates a new [RemoteSync] object using the passed in [RemoteSyncData] object,
     * or updates the account sync string of the already cached one with the same key.
     * @param remoteSyncApi [SipRemoteSyncApi] instance associated with the Android Service instance.
     * @param key Key of the remote sync instance.
     * @param remoteSyncData Data for which the remote sync instance should be created.
     */
    fun createRemoteSync(
        remoteSyncApi: SipRemoteSyncApi,
        key: RemoteSyncKey,
        remoteSyncData: RemoteSyncData
    ): RemoteSync {
        this.mRemoteSyncApi = remoteSyncApi

        // Instances are identified by key; at most one cache entry per key is expected, since both
        // create paths look up the key first.
        val cashedConnection = cachedConnections.find{ it.remoteSync.remoteSyncData.key == key }

        // If there is no remote sync instance for that key, then create it
        if(cashedConnection == null) return createRemoteSyncInstance(key, remoteSyncApi, remoteSyncData)

        // but if there is already created remote sync instance, just update it
        cashedConnection.remoteSync.remoteSyncData.apply {
            this.accountSyncString = remoteSyncData.accountSyncString
        }

        // We need to set accounts after we update the account sync string for remote sync instance, if it is already connected
        if(cashedConnection.remoteSync.remoteSyncData.state == ERemoteSyncState.Connected){
            cashedConnection.remoteSync.setAccounts()
        }

        return cashedConnection.remoteSync
    }

    /**
     * Connects the cached remote sync instance with the same key as the passed in one
     * and registers a new handler for it.
     */
    fun connect(remoteSync: RemoteSync){
        Log.d(TAG, "Connect remote sync for accounts: ${remoteSync.remoteSyncData.accountSyncString}")
        // Works on the cached instance with the same key, not the passed object, so a caller
        // holding a stale RemoteSync still connects the cached one. Nothing happens if the key is
        // not cached.
        val rs = getRemoteSyncByKey(remoteSync.remoteSyncData.key)
        if (rs != null) {
            // The previously stored handler is removed and replaced by a fresh one for the same
            // key, which is stored so that disconnect() removes it.
            synchronized(mLockOnRemoveHandler) {
                mRemoteSyncApi?.removeHandler(rs.remoteSyncData.remoteSyncHandler)
                val handler = createHandler(rs.remoteSyncData.key)
                rs.remoteSyncData.remoteSyncHandler = handler
                mRemoteSyncApi?.addHandler(rs.sipRemoteSync.handle(), handler)
            }
            rs.connect()
        }
    }

    fun disconnect(remoteSync: RemoteSync){
        Log.d(TAG, "Disconnect remote sync for accounts: ${remoteSync.remoteSyncData.accountSyncString}")
        synchronized(mLockOnRemoveHandler) {
            // The handler removed is the one stored at creation time or by the last connect().
            mRemoteSyncApi?.removeHandler(remoteSync.remoteSyncData.remoteSyncHandler)
            remoteSync.disconnect()
        }
    }

    fun dispose(remoteSync: RemoteSync) {
        Log.d(TAG, "Dispose remote sync for accounts: ${remoteSync.remoteSyncData.accountSyncString}")
        // Only acts when an instance with the same key is cached; otherwise nothing is
        // disconnected or removed.
        getRemoteSyncByKey(remoteSync.remoteSyncData.key)?.apply {
            // First, always disconnect remote sync instance
            disconnect()
            // After being disconnected, dispose remote sync instance
            val index = cachedConnections.indexOfFirst { it.remoteSync == remoteSync }
            // The index is found by comparing with the passed object, not by key, so the removed
            // entry is the one equal to the argument.
            cachedConnections.removeAt(index)
        }
    }

    fun disposeAll(){
        Log.d(TAG, "Dispose all remote sync instances")
        // Disconnects every instance, removing each one's handler, before the cache is emptied.
        disconnectAllNew()
        cachedConnections.clear()
    }

    fun disposeAllSipBasedNew() {
        Log.d(TAG, "Dispose all sip remote sync instances")
        cachedConnections
            .filter { it.remoteSync.remoteSyncData.accountType == EAccountType.Sip }
            .forEach {
                // Calls the instance's disconnect directly, so the stored handler is not removed
                // from the API here, unlike disconnectAllSipBasedNew.
                it.remoteSync.disconnect()
            }

        // Removes by the same type test used for the disconnect pass, so exactly the disconnected
        // entries leave the cache.
        cachedConnections.removeAll{ it.remoteSync.remoteSyncData.accountType == EAccountType.Sip }
    }

    fun disposeAllMessageBasedNew() {
        Log.d(TAG, "Dispose all message remote sync instances")
        disconnectAllMessageBasedNew()
        // Message based means the Xmpp and SmsApi account types, matching the filter in
        // disconnectAllMessageBasedNew.
        cachedConnections.removeAll { it.remoteSync.remoteSyncData.accountType == EAccountType.Xmpp || it.remoteSync.remoteSyncData.accountType == EAccountType.SmsApi }
    }

    fun disconnectAllNew() {
        Log.d(TAG, "Disconnect all remote sync instances")
        cachedConnections.forEach { disconnect(it.remoteSync) }
    }

    fun disconnectAllMessageBasedNew() {
        Log.d(TAG, "Disconnect all message based remote sync instances")
        cachedConnections
            .filter {
                it.remoteSync.remoteSyncData.accountType == EAccountType.Xmpp ||
                        it.remoteSync.remoteSyncData.accountType == EAccountType.SmsApi
            }
            .forEach { disconnect(it.remoteSync) }
    }

    fun disconnectAllSipBasedNew() {
        Log.d(TAG, "Disconnect all sip based remote sync instances")
        cachedConnections
            .filter {
                it.remoteSync.remoteSyncData.accountType == EAccountType.Sip
            }
            .forEach { disconnect(it.remoteSync) }
    }

    /**
     * Creates a new [RemoteSync] object using the passed in [RemoteSyncData] object.
     * @param remoteSyncApi [SipRemoteSyncApi] instance associated with the Android Service instance.
     * @param data Data for which the remote sync instance should be created.
     */
    fun createRemoteSyncNew(remoteSyncApi: SipRemoteSyncApi,
                         data: RemoteSyncData): RemoteSync {

        mRemoteSyncApi = remoteSyncApi

        val rs = cachedConnections
            .find{it.remoteSync.remoteSyncData.key == data.key}

        // Unlike createRemoteSync, an existing entry is returned unchanged; the passed data is
        // ignored.
        if(rs != null){
            Log.d(TAG,"There is already remote sync created with that key")
            return rs.remoteSync
        }

        return createRemoteSyncInstance(data.key, remoteSyncApi, data)
    }

    fun disconnectAll() {
        // Disconnects without removing the stored handlers, then empties the whole cache.
        cachedConnections.forEach { it.remoteSync.disconnect() }
        cachedConnections.clear()
    }

    fun disconnectAllMessageBased() {
        cachedConnections
            .filter {
                it.remoteSync.remoteSyncData.accountType == EAccountType.Xmpp ||
                        it.remoteSync.remoteSyncData.accountType == EAccountType.SmsApi
            }
            .forEach { it.remoteSync.disconnect() }
        // Only the message based entries that were disconnected above are dropped from the cache.
        cachedConnections.removeAll {
            it.remoteSync.remoteSyncData.accountType == EAccountType.Xmpp ||
                    it.remoteSync.remoteSyncData.accountType == EAccountType.SmsApi
        }
    }

    /**
     * Returns binary value depending on REMOTE SYNC CONNECTION state (whether it is connected or not).
     */
    fun isConnected(rs: RemoteSync): Boolean {
        return rs.remoteSyncData.state == ERemoteSyncState.Connected
    }

    /**
     * Returns the state of the passed in remote sync data as represented with [ERemoteSyncState],
     * or Disconnected if there is no data or state
     */
    fun getRemoteSyncState(remoteSyncData: RemoteSyncData?): ERemoteSyncState = remoteSyncData?.state ?: ERemoteSyncState.Disconnected

    fun getRemoteSyncByKey(key: RemoteSyncKey): RemoteSync? {
        return cachedConnections.find{ it.remoteSync.remoteSyncData.key == key }?.remoteSync
    }

    /**
     * Returns RemoteSync instance helper class by passing in initialized instance of Sip remote sync.
     */
    fun getRemoteSync(sipRemoteSync: SipRemoteSync): RemoteSync? {
        // Matches by SDK instance identity as defined by SipRemoteSync equality, not by key.
        return cachedConnections.find{ it.remoteSync.sipRemoteSync == sipRemoteSync }?.remoteSync
    }

    /**
     * Returns respective remote sync internal queue instance
     */
    fun getRemoteSyncQueue(remoteSync: SipRemoteSync): RemoteSyncQueue? = mRemoteSyncQueueMap[remoteSync]

    /**
     * Publishes a [RemoteSyncEventHandler] event to the subscribers of [events].
     *
     * @param event The [RemoteSyncEventHandler] event.
     */
    internal fun emit(event: RemoteSyncEventHandler) {
        // PublishSubject delivers only to current subscribers; events emitted before subscribing
        // are not replayed.
        subject.onNext(event)
    }

    private fun MutableList<ConnectionsCashed>.filterByType(type: EAccountType):
            MutableList<ConnectionsCashed> =  this.filter{ it.remoteSync.remoteSyncData.accountType == type}.toMutableList()

    private fun getRemoteSyncForAccount(connections: MutableList<ConnectionsCashed>, account: Account): RemoteSync?{
        // The first cached instance that contains the account is returned, even if other instances
        // also contain it.
        return connections.find { it.remoteSync.containsAccount(account)}?.remoteSync
    }

    private fun createHandler(key: RemoteSyncKey) =
        object : SipRemoteSyncAdapter(){

            override fun onConnectionState(
                sipRemoteSync: SipRemoteSync,
                connectionStateEvent: ConnectionStateEvent
            ) {
                super.onConnectionState(sipRemoteSync, connectionStateEvent)
                // The lookup goes by the key captured when this handler was created, not by the
                // sipRemoteSync argument, so a handler keeps updating whichever cached entry
                // currently holds that key. If no entry has the key, the state is left alone but
                // the event is still emitted below.
                val cachedConnection = cachedConnections.find { it.remoteSync.remoteSyncData.key == key }
                if(cachedConnection != null) {
                    Log.d(
                        TAG,
                        "State changed on remote sync connection for accounts: ${cachedConnection.remoteSync.remoteSyncData.accountSyncString}. " +
                                "Previous state: ${connectionStateEvent.previousState} - current state : ${connectionStateEvent.currentState}")

                    cachedConnection.remoteSync.remoteSyncData.apply {
                        // Maps the SDK's integer connection state onto ERemoteSyncState: 0
                        // Disconnected, 1 Connecting, 2 Connected, 3 Failed. Any other value is
                        // treated as Failed, so a new SDK state never leaves the previous state in
                        // place.
                        state = when(connectionStateEvent.currentState){
                            0 -> ERemoteSyncState.Disconnected
                            1 -> ERemoteSyncState.Connecting
                            2 -> ERemoteSyncState.Connected
                            3 -> ERemoteSyncState.Failed
                            else -> {
                                Log.d(TAG, "This type of Remotesync.RemoteSyncTypes is not handled in when clause.")
                                ERemoteSyncState.Failed
                            }
                        }
                    }
                }
                // Emitted for every connection state callback, whether or not a cached entry was
                // found, so subscribers see events even for instances no longer cached.
                emit(RemoteSyncEventHandler.OnConnectionState(sipRemoteSync, connectionStateEvent))
            }
            override fun onError(sipRemoteSync: SipRemoteSync, onErrorEvent: OnErrorEvent) {
                super.onError(sipRemoteSync, onErrorEvent)
                emit(RemoteSyncEventHandler.OnError(sipRemoteSync, onErrorEvent))
            }
            override fun onSetAccounts(
                sipRemoteSync: SipRemoteSync,
                setAccountsEvent: SetAccountsEvent
            ) {
                super.onSetAccounts(sipRemoteSync, setAccountsEvent)
                emit(RemoteSyncEventHandler.OnSetAccounts(sipRemoteSync, setAccountsEvent))
            }
            override fun onSyncItemsComplete(
                sipRemoteSync: SipRemoteSync,
                syncItemsCompleteEvent: SyncItemsCompleteEvent
            ) {
                super.onSyncItemsComplete(sipRemoteSync, syncItemsCompleteEvent)
                emit(RemoteSyncEventHandler.OnSyncItemsComplete(sipRemoteSync, syncItemsCompleteEvent))
            }
            override fun onNotificationUpdate(
                sipRemoteSync: SipRemoteSync,
                notificationUpdateEvent: NotificationUpdateEvent
            ) {
                super.onNotificationUpdate(sipRemoteSync, notificationUpdateEvent)
                emit(RemoteSyncEventHandler.OnNotificationUpdate(sipRemoteSync, notificationUpdateEvent))
            }
            override fun onFetchConversationComplete(
                sipRemoteSync: SipRemoteSync,
                fetchConversationsCompleteEvent: FetchConversationsCompleteEvent
            ) {
                super.onFetchConversationComplete(sipRemoteSync, fetchConversationsCompleteEvent)
                emit(RemoteSyncEventHandler.OnFetchConversationComplete(sipRemoteSync, fetchConversationsCompleteEvent))
            }
            override fun onFetchRangeComplete(
                sipRemoteSync: SipRemoteSync,
                fetchRangeCompleteEvent: FetchRangeCompleteEvent
            ) {
                super.onFetchRangeComplete(sipRemoteSync, fetchRangeCompleteEvent)
                emit(RemoteSyncEventHandler.OnFetchRangeComplete(sipRemoteSync, fetchRangeCompleteEvent))
            }
            override fun onUpdateItemComplete(
                sipRemoteSync: SipRemoteSync,
                updateItemCompleteEvent: UpdateItemCompleteEvent
            ) {
                super.onUpdateItemComplete(sipRemoteSync, updateItemCompleteEvent)
                emit(RemoteSyncEventHandler.OnUpdateItemComplete(sipRemoteSync, updateItemCompleteEvent))
            }
            override fun onUpdateItemsComplete(
                sipRemoteSync: SipRemoteSync,
                updateItemsCompleteEvent: UpdateItemsCompleteEvent
            ) {
                super.onUpdateItemsComplete(sipRemoteSync, updateItemsCompleteEvent)
                emit(RemoteSyncEventHandler.OnUpdateItemsComplete(sipRemoteSync, updateItemsCompleteEvent))
            }
            override fun onConversationUpdated(
                sipRemoteSync: SipRemoteSync,
                conversationUpdatedEvent: ConversationUpdatedEvent
            ) {
                super.onConversationUpdated(sipRemoteSync, conversationUpdatedEvent)
                emit(RemoteSyncEventHandler.OnConversationUpdated(sipRemoteSync, conversationUpdatedEvent))
            }
            override fun onMessageCount(
                sipRemoteSync: SipRemoteSync,
                messageCountEvent: MessageCountEvent
            ) {
                super.onMessageCount(sipRemoteSync, messageCountEvent)
                emit(RemoteSyncEventHandler.OnMessageCount(sipRemoteSync, messageCountEvent))
            }
            override fun onTimestampDelta(
                sipRemoteSync: SipRemoteSync,
                timestampDeltaEvent: TimestampDeltaEvent
            ) {
                super.onTimestampDelta(sipRemoteSync, timestampDeltaEvent)
                emit(RemoteSyncEventHandler.OnTimestampDelta(sipRemoteSync, timestampDeltaEvent))
            }
            override fun onItemsUpdated(
                sipRemoteSync: SipRemoteSync,
                itemsUpdatedEvent: ItemsUpdatedEvent
            ) {
                super.onItemsUpdated(sipRemoteSync, itemsUpdatedEvent)
                emit(RemoteSyncEventHandler.OnItemsUpdated(sipRemoteSync, itemsUpdatedEvent))
            }
        }

}
