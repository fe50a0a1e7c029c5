/*
 * Keeps the local call log database and one remote sync server connection in step for SIP
 * accounts. Local add, update and delete streams from CallLogApi are turned into SyncRequests and
 * sent through a SyncController on the connection manager's executor. Server events come back
 * through the SyncDelegate callbacks this class implements and are written into the database as
 * adds, updates or deletes. The connection is found in the manager by a RemoteSyncKey built from
 * the sync URL setting, and settings changes, account changes and foreground or background
 * switches create, connect, disconnect or dispose it. onStackManagerInitialized must run first,
 * because creating a sync needs the SipRemoteSyncApi it stores. Timestamps cross the wire shifted
 * by a clock difference that the server reports.
 */
package com.lanvino.common.controller.remotesync.callhistory

import android.Manifest
import android.app.Application
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.calllog.remoteDomainWithoutPort
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.RemoteSyncData
import com.lanvino.common.controller.remotesync.RemoteSyncKey
import com.lanvino.common.controller.remotesync.RemoteSyncModule
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.remotesync.SyncController
import com.lanvino.common.controller.remotesync.SyncDelegate
import com.lanvino.common.controller.remotesync.SyncRequest
import com.lanvino.common.controller.remotesync.connection.RemoteSync
import com.lanvino.common.controller.remotesync.connection.RemoteSyncConnectionManager
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.pb.Remotesync
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * The class is the delegate of its own SyncController, so events the controller parses come back
 * to the on... overrides below. It also observes two settings and account add or remove changes.
 */
class RemoteSyncCallLogModule(
    application: Application,
    accounts: IAccounts,
    callLogApi: CallLogApi,
    settings: Settings
) :
    RemoteSyncModule(), SyncDelegate, ISettingsObserver, IAccountsChangeObserver {

    private val application = application
    private val accounts = accounts
    /**
     * Every sync lookup in this class goes through the current value of this key. After the URL
     * setting changes, only a sync created under the new URL is found here.
     */
    private var syncKey = RemoteSyncKey(EAccountType.Sip, settings.getStr(ESetting.CallHistoryStrettoSyncUrl))
    /**
     * Set by onTimestampDelta and 0 until then. It is added to local dates when sending and
     * subtracted from server timestamps when receiving. With a delta of 500, a local date of 1000
     * goes out as 1500 and comes back as 1000.
     */
    private var clockDiff: Long = 0
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Stays null until onStackManagerInitialized runs. While it is null, onSettingsChanged and
     * onAccountsChanged cannot create a sync.
     */
    private var syncApi: SipRemoteSyncApi? = null
    internal val callLogApi = callLogApi
    private val settings = settings
    /**
     * Appended to every account list handed to the server. It is also the account written on
     * conference items in toSyncRequest.
     */
    private val conferenceAccount = "sip:conference@vccs"
    /**
     * The controller receives this module as its delegate, and it is swapped for no other.
     */
    private var syncController = SyncController(this)


    /**
     * The three local streams are subscribed at construction, before any sync exists. Their
     * handlers look the sync up by syncKey and drop the event when none is found, so changes made
     * before the sync is created are not sent.
     */
    init {
        // The observer is registered weakly and only for the URL and the use-sync settings. Both
        // settings lead to the same handling in onSettingsChanged.
        settings.attachWeakObserver(
            this,
            EnumSet.of(
                ESetting.CallHistoryStrettoSyncUrl,
                ESetting.UseCallHistoryStrettoSync
            )
        )
        accounts.attachChangeObserver(this)
        listenCallLogEvents()
        listenCallLogUpdates()
        listenToCallLogDeleted()
        attachAppStateListeners()
    }


    /**
     * All sync lookup, creation, connection and disposal go through this single manager object and
     * its remoteSyncExecutor.
     */
    private fun getManager(): RemoteSyncConnectionManager {
        return RemoteSyncConnectionManager
    }


    public override val TAG: String
        get() = this.javaClass.simpleName

    /**
     * When FeatureRemoteSync is off, this returns false for every account and reports through
     * CrashInDebug. Otherwise only SIP accounts pass.
     */
    override fun Account.isCorrect(): Boolean {
        if (!BriaGraph.settings.getBool(ESetting.FeatureRemoteSync)) {
            CrashInDebug.with(TAG, "CallLog remote sync is not enabled.")
            return false
        }
        return type == EAccountType.Sip
    }

    /**
     * A non-empty URL always wipes the local call log table and re-runs createSync, even when only
     * the use-sync flag changed. In that case createSync returns early because a sync already
     * exists under the unchanged key.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        val newSyncUrl = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)

        if (newSyncUrl.isNotEmpty()) {
            // The key is replaced before createSync; a sync under a different old URL is disposed
            // through the previous key.
            val oldSyncKey = syncKey
            syncKey = RemoteSyncKey(EAccountType.Sip, newSyncUrl)
            if (oldSyncKey != syncKey) {
                val manager = getManager()
                // Like every other sync access here, the old sync is looked up on the manager's
                // executor. Both the manager's connection and the controller's state for that sync
                // are disposed.
                manager.remoteSyncExecutor.execute(Runnable {
                    val sync = manager.getRemoteSyncByKey(oldSyncKey) ?: return@Runnable
                    manager.dispose(sync)
                    syncController.dispose(application, sync.remoteSyncData)
                })
            }

            Log.d(
                TAG,
                "When ESetting.UseCallHistoryStrettoSync setting is set to true delete all previous call logs."
            )
            // The fetch range that onConnectionState sends once the connection is up is what
            // refills the table after this wipe.
            compositeDisposable += callLogApi.deleteAll(false).subscribe(
                { Log.d(TAG, "Successfully deleted all call logs from database") },
                {
                    Log.d(
                        TAG,
                        "Error occurred while deleting all call logs from database."
                    )
                }
            )

            // With no SipRemoteSyncApi yet, nothing is created here. onStackManagerInitialized
            // later builds the sync from whatever URL is set by then.
            syncApi?.let {
                createSync(it)
                connectSync()
            }
        } else {
            // syncKey is not changed in this branch, so the sync disposed is the one under the
            // last non-empty URL.
            disposeSync()
        }
    }

    /**
     * Only account additions or removals matter here. The outcome depends on whether any
     * non-temporary SIP accounts remain and whether a sync exists under syncKey.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        changes ?: return

        //Ignore accounts status changes
        val isAccountChanged = changes.hasRemovedAccounts() || changes.hasAddedAccounts()

        val syncUrl = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
        if (!isAccountChanged || syncUrl.isEmpty()) return

        // Temporary accounts are excluded here, while createSync counts every SIP account.
        val accounts = accounts.getAccounts { it.type == EAccountType.Sip && !it.isTemporary }
        val remoteSync = getManager().getRemoteSyncByKey(syncKey)
        // Accounts but no sync leads to create and connect. No accounts but a sync leads to
        // dispose. Both present means the sync's account list is replaced in place. No accounts
        // and no sync does nothing.
        if (accounts.isNotEmpty() && remoteSync == null) {
            syncApi?.let {
                createSync(it)
                connectSync()
            }
        } else if (accounts.isEmpty() && remoteSync != null) {
            disposeSync()
        } else if (accounts.isNotEmpty() && remoteSync != null) {
            //update list of accounts if a sync already exists
            val activeSources = remoteSync.remoteSyncData.accountSyncString
            val newSourceList =
                accounts.map { account -> RemoteSyncUtil.createAccountSyncString(account) }
            // The list is rebuilt from the current accounts plus the conference account.
            activeSources.clear()
            activeSources.addAll(newSourceList)
            activeSources.add(conferenceAccount)
            remoteSync.remoteSyncData.accountSyncString = activeSources
            // This is called only after the rebuilt list is assigned to the sync data.
            remoteSync.setAccounts()
        }
    }

    /**
     * Handle app state changes from foreground to background or background to foreground.
     * When the app goes to background and comes back quickly no action is performed.
     */
    private fun attachAppStateListeners() {
        // when app is in foreground connect to remote sync
        compositeDisposable += BackgroundOrForegroundObservable.observable
            .filter { it == BackgroundOrForegroundState.Foreground }.subscribe({
                Log.d(
                    TAG,
                    "Calling connect on remote sync connection app is in foreground"
                )
                // connectSync returns without acting if the sync is already Connected, so repeated
                // foreground emissions are harmless.
                connectSync()
            }, {})

        // when app stays in background close connection with remote sync
        compositeDisposable += BackgroundOrForegroundObservable.observable
            .debounce(
                5, TimeUnit.SECONDS, Schedulers.computation()
            ).filter { it == BackgroundOrForegroundState.Background }.subscribe({
                Log.d(
                    TAG,
                    "Calling disconnect on sync connection as app is in background more than 5 seconds"
                )
                disconnectSync()
            }, {})
    }


    /**
     * The caller returns at once. The existence check and the account check run on the calling
     * thread, and the build runs later on the executor. When called from
     * onStackManagerInitialized, the caller is already on the executor and simply queues another
     * task.
     */
    private fun createSync(remoteSyncApi: SipRemoteSyncApi) = with(getManager()) {
        getRemoteSyncByKey(syncKey)?.let {
            Log.d(TAG, "Failed to create sip remote sync connection as it already exists.")
            return@with
        }

        // With no SIP accounts, no sync is created. A later account addition can create one
        // through onAccountsChanged.
        val accounts = accounts.getAccounts { account -> account.type == EAccountType.Sip }
        if (accounts.isEmpty()) {
            Log.d(
                TAG,
                "Failed to create sip remote sync connection. There are no sip accounts available."
            )
            return@with
        }

        // add the sync connection into a separate thread to return immediately.
        remoteSyncExecutor.execute(
            Runnable {
                val data = createRemoteSyncData(accounts)
                createRemoteSyncNew(
                    remoteSyncApi,
                    data
                )
                // The event listener is attached only if the manager now holds a sync under
                // syncKey. One listener is added for each successful creation.
                getRemoteSyncByKey(syncKey)?.let {
                    listenRemoteSyncEvents(it)
                }
            }
        )
    }

    /**
     * Connecting, Disconnected and Failed states all lead to manager.connect. A missing sync is
     * silently ignored.
     */
    private fun connectSync() {
        val manager = getManager()
        manager.remoteSyncExecutor.execute(Runnable {
            val sync = manager.getRemoteSyncByKey(syncKey) ?: return@Runnable
            // stop from calling again if in connected state
            if (sync.remoteSyncData.state == ERemoteSyncState.Connected
            ) {
                return@Runnable
            }
            manager.connect(sync)
        })
    }

    /**
     * This only disconnects. The sync stays registered, so a later connectSync can reuse it.
     */
    private fun disconnectSync() {
        val manager = getManager()
        manager.remoteSyncExecutor.execute(Runnable {
            val sync = manager.getRemoteSyncByKey(syncKey) ?: return@Runnable
            if (sync.remoteSyncData.state == ERemoteSyncState.Disconnected) {
                return@Runnable
            }
            manager.disconnect(sync)
        })
    }

    /**
     * The sync is removed from both the manager and the controller. syncKey and the local call
     * logs are left unchanged.
     */
    private fun disposeSync() {
        val manager = getManager()
        manager.remoteSyncExecutor.execute(Runnable {
            val sync = manager.getRemoteSyncByKey(syncKey) ?: return@Runnable
            manager.dispose(sync)
            syncController.dispose(application, sync.remoteSyncData)
        })
    }


    /**
     * The API is stored even when the URL is empty, so a later settings change can still create
     * the sync. Creation and connection are queued together on the executor.
     */
    fun onStackManagerInitialized(sipStackManager: SipStackManager) = with(sipStackManager) {
        val remoteSyncApi = SipRemoteSyncApi.get(sipStackManager.sipPhone)
        syncApi = remoteSyncApi

        val syncUrl = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
        if (syncUrl.isEmpty()) {
            return@with
        }

        getManager().remoteSyncExecutor.execute(Runnable {
            createSync(remoteSyncApi)
            connectSync()
        })
    }

    /**
     * Disposes every SIP-based sync the manager holds, not only the one under syncKey, then
     * detaches the settings observer.
     */
    fun destroyInstance() = getManager().run {
        disposeAllSipBasedNew()
        settings.detachObserver(this@RemoteSyncCallLogModule)
    }

    /**
     * Server events are moved onto the manager's executor before syncController.handleEvent
     * receives them together with their sync.
     */
    private fun listenRemoteSyncEvents(sync: RemoteSync) {
        Log.d(TAG, "Listener of remote sync events attached.")

        // Subscribe to sync events to parse the events received from server.
        compositeDisposable += sync.observable
            .observeOn(Schedulers.from(getManager().remoteSyncExecutor))
            .subscribe(
                { syncController.handleEvent(it, sync) },
                { e -> Log.e(TAG, "Error occurred while listening to remote sync events. Error: $e") }
            )
    }

    /**
     * Maps the raw state 0–3 to ERemoteSyncState, and any other value to Failed with a log. On 2
     * (Connected), one fetch-range request is sent per account string, including the conference
     * account. For example, two SIP accounts give three requests. The 3 in the type list is the
     * same value toSyncRequest writes as the call history itemType. notifyStateChanged runs after
     * the requests are sent.
     */
    override fun onConnectionState(event: RemoteSyncEventHandler.OnConnectionState) {
        val connectionStateEvent = event.connectionStateEvent

        // initiate fetch range once connected
        val state = when (connectionStateEvent.currentState) {
            0 -> ERemoteSyncState.Disconnected
            1 -> ERemoteSyncState.Connecting
            2 -> {
                val sync = getManager().getRemoteSyncByKey(syncKey)
                sync?.let { remoteSync ->
                    // Do fetch range for every account in initial sync for calllogs
                    val requests = remoteSync.remoteSyncData.accountSyncString.map {
                        SyncRequest.FetchRangeRevisionRequest(
                            0,
                            0,
                            mutableListOf(3),
                            "", it, true, 200, 0, false
                        )
                    }
                    requests.forEach {
                        syncController.sendRequest(it, remoteSync)
                    }
                }
                ERemoteSyncState.Connected
            }

            3 -> ERemoteSyncState.Failed
            else -> {
                Log.d(
                    TAG,
                    "When condition is not implemented for Remotesync.RemoteSyncTypes: ${connectionStateEvent.currentState}"
                ); ERemoteSyncState.Failed
            }

        }
        notifyStateChanged(state)
    }


    override fun onSyncItemsComplete(event: RemoteSyncEventHandler.OnSyncItemsComplete) {
        /**
         * Server response for locally generated call-logs. Items marked as deleted are removed from
         * the local database, the other items update the matching local call-logs.
         */
        Log.d(TAG, "RemoteSyncEventHandler: OnSyncItemsComplete event handler")
        val deleteList = ArrayList<Long>()
        val addList = ArrayList<Remotesync.RemoteSyncItemUpdate>()
        val updateList = ArrayList<Remotesync.RemoteSyncItemUpdate>()

        // Deletion is checked first, then preexists. An item that is both deleted and preexisting
        // goes only to the delete list.
        event.syncItemsCompleteEvent.itemsList.forEach {
            when {
                it.itemDeleted -> {
                    // message marked for deletion
                    deleteList.add(it.clientID.toLong())
                }
                it.preexists -> {
                    updateList.add(it)
                }
                else -> addList.add(it)
            }
        }

        // Delete local item by id async
        if (!deleteList.isNullOrEmpty()) {
            // Each id is looked up first, so an id with no local row yields an empty Maybe and is
            // skipped rather than failing.
            compositeDisposable += Observable.fromIterable(deleteList)
                .flatMap {
                    callLogApi.get(it).flatMap { entity -> callLogApi.delete(entity, false).toMaybe() }.toObservable()
                }.subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnSyncItemsComplete - successfully deleted ${deleteList.size} from database"
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnSyncItemsComplete - error occurred while deleting call logs. Error: $it"
                    )
                })
        }

        // Update local items async
        if (!addList.isNullOrEmpty()) {
            // Storing the server ID on the local row lets later getByServerId lookups in the
            // notification handlers match this row instead of adding a duplicate.
            compositeDisposable += Observable.fromIterable(addList)
                .flatMap { item ->
                    callLogApi.get(item.clientID.toLong()).toObservable().flatMap { entity ->
                        entity.serverId = item.serverID
                        callLogApi.update(listOf(entity), false).toObservable()
                    }
                }
                .subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnSyncItemsComplete - successfully updated locally generated call logs ${addList.size}"
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnSyncItemsComplete - error occurred while updating locally generated call logs. Error: $it"
                    )
                })
        }

        // Update local items async
        if (!updateList.isNullOrEmpty()) {
            // Same server ID write-back as the add list, split into a map step and a separate
            // update step.
            compositeDisposable += Observable.fromIterable(updateList)
                .flatMap { item ->
                    callLogApi.get(item.clientID.toLong()).toObservable().map { entity ->
                        entity.serverId = item.serverID
                        entity
                    }
                }
                .flatMap { entity ->
                    callLogApi.update(listOf(entity), false).toObservable()
                }
                .subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnSyncItemsComplete - successfully updated preexisting call logs ${updateList.size}"
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnSyncItemsComplete - error occurred while updating preexisting call logs. Error: $it"
                    )
                })
        }
    }


    /**
     * For each item: convert it with the event revision, adjust incoming calls for other devices,
     * then look up the local row by server ID. If the row is found, a deleted item removes it and
     * any other item replaces it. If not found, only a non-deleted item is added. The lookup
     * blocks the calling thread once per item, and the three lists are written as separate
     * batches.
     */
    override fun onNotificationUpdate(event: RemoteSyncEventHandler.OnNotificationUpdate) {
        Log.d(TAG, "RemoteSyncEventHandler: OnNotificationUpdate event handler")
        val addList = ArrayList<CallLogEntity>()
        val updateList = ArrayList<CallLogEntity>()
        val deleteList = ArrayList<CallLogEntity>()

        /**
         * Convert the SDK items to call log entities
         */
        event.notificationUpdateEvent.itemsList.forEach {
            val converted =
                toCallLogEntity(it, event.sipRemoteSync, event.notificationUpdateEvent.revision)
            updateIfAnsweredElsewhere(converted, it)
            callLogApi.getByServerId(converted.serverId).blockingGet()?.let { logEntity ->
                when {
                    // message marked for deletion
                    it.itemDeleted -> {
                        Log.d(
                            TAG,
                            "RemoteSyncEventHandler: OnNotificationUpdate - item with serverId: ${it.serverID} added to delete list"
                        )
                        deleteList.add(logEntity)
                    }
                    // message marked for update
                    else -> {
                        Log.d(
                            TAG,
                            "RemoteSyncEventHandler: OnNotificationUpdate - item with serverId: ${it.serverID} revision: ${event.notificationUpdateEvent.revision} added to update list"
                        )
                        // Copying the local id makes the update target the row found by server ID,
                        // rather than a new one.
                        converted.id = logEntity.id
                        updateList.add(converted)
                    }
                }
            } ?: run {
                // else add list case
                Log.d(
                    TAG,
                    "RemoteSyncEventHandler: OnNotificationUpdate - item with  ${converted.serverId} added to add list"
                )
                // A deleted item with no matching local row is dropped.
                if (!it.itemDeleted) addList.add(converted)
            }
        }

        if (!addList.isNullOrEmpty()) {
            compositeDisposable += callLogApi.putAll(addList, false)
                .subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnNotificationUpdate - added ${addList.size} call logs to database."
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnNotificationUpdate - Error occurred while adding ${addList.size} call logs to database. Error : $it"
                    )
                })
        }

        if (!updateList.isNullOrEmpty()) {
            compositeDisposable += callLogApi.update(updateList, false)
                .subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnNotificationUpdate - updated ${updateList.size} call logs to database."
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnNotificationUpdate - Error occurred while updating ${updateList.size} call logs to database. Error : $it"
                    )
                })
        }

        if (!deleteList.isNullOrEmpty()) {
            compositeDisposable += callLogApi.delete(deleteList, false)
                .subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnNotificationUpdate - deleted ${deleteList.size} call logs from database."
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnNotificationUpdate - Error occurred while deleting ${deleteList.size} call logs from database. Error : $it"
                    )
                })
        }

        // Stop showing the progress.
        notifySynced()
    }


    /**
     * Unlike onNotificationUpdate, items are converted with revision 0 and no device adjustment.
     * Deleted items are removed by server ID whether or not a local row exists. Other items are
     * only added when no row has that server ID, so existing rows are not updated here.
     */
    override fun onFetchRangeComplete(event: RemoteSyncEventHandler.OnFetchRangeComplete) {
        Log.d(TAG, "RemoteSyncEventHandler: OnFetchRangeComplete event handler")
        val addList = ArrayList<CallLogEntity>()
        val deleteList = ArrayList<CallLogEntity>()
        // A null items list skips the loop entirely, and notifySynced still runs.
        event.fetchRangeCompleteEvent.itemsList?.forEach {
            val converted = toCallLogEntity(it, event.sipRemoteSync)
            when {
                // message marked for deletion
                it.itemDeleted -> {
                    deleteList.add(converted)
                }
                else -> {
                    // let {} yields Unit, which is not null, so the elvis branch runs only when
                    // blockingGet finds no row.
                    callLogApi.getByServerId(it.serverID).blockingGet()?.let {} ?: run {
                        // else add list case
                        addList.add(converted)
                    }
                }
            }
        }

        if (!addList.isNullOrEmpty()) {
            compositeDisposable += callLogApi.putAll(addList, false)
                .subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnFetchRangeComplete - new call log successfully added, id = $it"
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnFetchRangeComplete - error occurred while adding call log to database",
                        it
                    )
                })
        }

        if (!deleteList.isNullOrEmpty()) {
            compositeDisposable += Observable.fromIterable(deleteList)
                .flatMap {
                    callLogApi.deleteByServerId(it.serverId, false).toObservable()
                }.subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnFetchRangeComplete - call log successfully deleted ${deleteList.size} items"
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnFetchRangeComplete - error occurred while deleting call logs from database",
                        it
                    )
                })
        }

        // Stop showing the progress.
        notifySynced()
    }


    /**
     * Both flags are compared to true, so a null or false flag skips its branch. One event can
     * both delete and mark read the same server IDs.
     */
    override fun onItemsUpdated(event: RemoteSyncEventHandler.OnItemsUpdated) {
        Log.d(TAG, "RemoteSyncEventHandler: OnItemsUpdated handler")

        // Delete item with serverId
        if (event.itemsUpdatedEvent.isDeleted == true) {
            compositeDisposable += Observable.fromIterable(event.itemsUpdatedEvent.serverIDs)
                .flatMap {
                    callLogApi.deleteByServerId(it, false).toObservable()
                }
                .subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnItemsUpdated - call log successfully deleted ${event.itemsUpdatedEvent.serverIDs.size} items"
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnItemsUpdated - error occurred while deleting call logs from database",
                        it
                    )
                })
        }

        // Update Item isRead Field
        if (event.itemsUpdatedEvent.isRead == true) {
            compositeDisposable += Observable.fromIterable(event.itemsUpdatedEvent.serverIDs)
                .flatMap { serverId ->
                    callLogApi.getByServerId(serverId).toObservable().flatMap { entity ->
                        entity.unread = !event.itemsUpdatedEvent.isRead
                        callLogApi.update(listOf(entity), false).toObservable()
                    }
                }
                .subscribe({
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnItemsUpdated - successfully updated unread field ${event.itemsUpdatedEvent.serverIDs.size} items"
                    )
                }, {
                    Log.d(
                        TAG,
                        "RemoteSyncEventHandler: OnItemsUpdated - error occurred while updating unread fields of call log items",
                        it
                    )
                })
        }
    }



    override fun onSetAccounts(event: RemoteSyncEventHandler.OnSetAccounts) {
        Log.d(TAG, "RemoteSyncEventHandler: OnSetAccounts handler")
        // Response to setAccounts with the status of each account; not handled.
    }


    /**
     * The request id is only logged. The code and message are passed on as a string pair.
     */
    override fun onError(event: RemoteSyncEventHandler.OnError) {
        Log.d(TAG, "RemoteSyncEventHandler: OnError handler")
        Log.d(TAG, "RemoteSyncEventHandler: OnError - Req id: ${event.onErrorEvent.requestID}")

        val errorCode = event.onErrorEvent.errorCode.toString()
        val errorMessage = event.onErrorEvent.errorMessage
        notifyErrorOccurred(Pair(errorCode, errorMessage))

        Log.d(
            TAG,
            "RemoteSyncEventHandler: OnError - Error occurred in call log remote sync. Error code: $errorCode ,error message: $errorMessage"
        )
    }

    /**
     * These handlers only log. Call log items are handled by the fetch-range, notification,
     * sync-items-complete and items-updated handlers above.
     */
    override fun onUpdateItemComplete(event: RemoteSyncEventHandler.OnUpdateItemComplete) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnUpdateItemComplete")
    }

    override fun onFetchConversationComplete(event: RemoteSyncEventHandler.OnFetchConversationComplete) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnFetchConversationComplete")
    }

    override fun onUpdateItemsComplete(event: RemoteSyncEventHandler.OnUpdateItemsComplete) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnUpdateItemsComplete")
    }

    override fun onConversationUpdate(event: RemoteSyncEventHandler.OnConversationUpdated) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnConversationUpdated")
    }

    override fun onMessageCount(event: RemoteSyncEventHandler.OnMessageCount) {
        Log.d(TAG, "RemoteSyncEventHandler: OnMessageCount")
    }

    override fun onTimestampDelta(event: RemoteSyncEventHandler.OnTimestampDelta) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnTimestampDelta")
        // Only later conversions use the new delta. Rows already stored keep times computed with
        // the earlier one.
        clockDiff = event.timestampDeltaEvent.timestampDelta
    }

    /**
     * The source is subscribed on the io scheduler and results are handled on the manager's
     * executor, the same thread used for sync lookups.
     */
    private fun listenCallLogEvents() {
        compositeDisposable += callLogApi.observableOnCallLogAdded
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.from(getManager().remoteSyncExecutor))
            .subscribe(
                { onCallLogAdded(it) },
                { Log.e(TAG, "Throwable ${it.message}") }
            )

    }

    /**
     * No subscribeOn here, so subscription happens on the thread running init, and handling moves
     * to the executor.
     */
    private fun listenCallLogUpdates() {
        compositeDisposable += callLogApi.observableOnCallLogUpdated
            .observeOn(Schedulers.from(getManager().remoteSyncExecutor))
            .subscribe(
                { remoteSyncCallHistoryUpdate(it) },
                { Log.e(TAG, "Error occured while listening to calllog update events. Error: $it") }
            )
    }

    private fun listenToCallLogDeleted() {
        compositeDisposable += callLogApi.observableOnCallLogsDeleted
            .observeOn(Schedulers.from(getManager().remoteSyncExecutor))
            .subscribe(
                { remoteSyncCallHistoryDeleted(it) },
                { Log.e(TAG, "Error occured while listening to calllog delete events. Error: $it") }
            )
    }


    /**
     * A serverId of 0 marks a row the server has never seen. Rows created from server items carry
     * their server ID, so they are filtered out and not sent back. Each id gets its own
     * subscription, and a missing row emits nothing.
     */
    private fun onCallLogAdded(addedList: List<Long>) {
        addedList.forEach { id ->
            compositeDisposable += callLogApi.get(id.toLong())
                .flatMap { entity ->
                    // only call logs that are not known to the server yet
                    if (entity.serverId == 0L) Maybe.just(entity) else Maybe.empty()
                }
                .subscribe(
                    { syncNewItem(it) },
                    { Log.e(TAG, "Error occurred while listening to call log add events. Error: $it") }
                )
        }
    }

    /**
     * Each updated row becomes its own UpdateItemRequest. Without a sync, the whole list is
     * dropped.
     */
    private fun remoteSyncCallHistoryUpdate(updatedList: List<CallLogEntity>) {
        getManager().getRemoteSyncByKey(syncKey)?.let { sync ->
            updatedList.forEach { log ->
                syncController.sendRequest(toReadRequest(log, sync), sync)
            }
        }
    }

    /**
     * Same as updates, but built by toDeleteRequest with the deletion flag set.
     */
    private fun remoteSyncCallHistoryDeleted(deletedList: List<CallLogEntity>) {
        getManager().getRemoteSyncByKey(syncKey)?.let { sync ->
            deletedList.forEach { log ->
                syncController.sendRequest(toDeleteRequest(log, sync), sync)
            }
        }
    }


    private fun syncNewItem(callLogEntity: CallLogEntity) {
        getManager().getRemoteSyncByKey(syncKey)?.let { sync ->
            syncController.sendRequest(toSyncRequest(callLogEntity, sync.sipRemoteSync), sync)
        }
    }

    /**
     * The state starts from 0, gains call-type bits, then utilization bits. The request carries
     * the server ID, the read flag (!unread), false, that state, the local id as text, and the
     * duration.
     */
    private fun toReadRequest(entity: CallLogEntity, sync: RemoteSync): SyncRequest.UpdateItemRequest {
        val stateWithCallType = setState(sync.sipRemoteSync, entity.callType, 0)
        val updatedStateWitUtilization =
            setCallUtilizationState(sync.sipRemoteSync, entity.callType, stateWithCallType)
        return SyncRequest.UpdateItemRequest(
            entity.serverId,
            !entity.unread,
            false, updatedStateWitUtilization, entity.id.toString(), entity.durationSeconds
        )
    }

    /**
     * Identical to toReadRequest except that the third argument is true.
     */
    private fun toDeleteRequest(entity: CallLogEntity, sync: RemoteSync): SyncRequest.UpdateItemRequest {
        val stateWithCallType = setState(sync.sipRemoteSync, entity.callType, 0)
        val updatedStateWitUtilization =
            setCallUtilizationState(sync.sipRemoteSync, entity.callType, stateWithCallType)
        return SyncRequest.UpdateItemRequest(
            entity.serverId,
            !entity.unread,
            true, updatedStateWitUtilization, entity.id.toString(), entity.durationSeconds
        )
    }

    /**
     * The local id is sent as clientID, which onSyncItemsComplete parses back. The timestamp is
     * shifted by clockDiff.
     */
    private fun toSyncRequest(entity: CallLogEntity, sipRemoteSync: SipRemoteSync): SyncRequest.SyncItemRequest {
        val remoteItem = Remotesync.RemoteSyncItem()
        remoteItem.clientTimestamp = entity.date + clockDiff
        remoteItem.itemRead = !entity.unread
        remoteItem.itemDeleted = false
        remoteItem.uniqueID = ""
        remoteItem.clientID = entity.id.toString()
        // call history item type
        remoteItem.itemType = 3
        remoteItem.callHistory = Remotesync.RemoteSyncCallHistory()
        remoteItem.callHistory.callDuration = entity.durationSeconds
        remoteItem.callHistory.statusCode = 0
        remoteItem.callHistory.remoteName = entity.remoteName

        // Set call type.
        remoteItem.state = setState(sipRemoteSync, entity.callType, remoteItem.state)
        remoteItem.state = setCallUtilizationState(sipRemoteSync, entity.callType, remoteItem.state)

        when (entity.callType) {
            CallType.CONFERENCE_HOSTED, CallType.CONFERENCE -> {
                remoteItem.account = conferenceAccount
                remoteItem.callHistory.associatedUri = entity.number
                // For conferences the local user name goes into to and associatedNumber, and the
                // conference URI goes into associatedUri.
                remoteItem.from = "conference"

                remoteItem.callHistory.associatedNumber = entity.accountUsername // the owner of the conference
                remoteItem.to = entity.accountUsername
                remoteItem.callHistory.remoteName = entity.remoteName
            }
            else -> {
                // Set sip account from the entity's account.
                val accountAddressString = "sip:" + entity.accountUsername + "@" + entity.accountDomain
                remoteItem.account = accountAddressString
                when (entity.callType) {
                    CallType.OUTGOING -> {
                        if (entity.remoteDomain == entity.accountDomain) {
                            remoteItem.to = entity.number
                        } else {
                            remoteItem.to = entity.number + "@" + entity.remoteDomain
                        }
                        remoteItem.from = accountAddressString
                        remoteItem.source = 1
                    }
                    else -> {
                        remoteItem.to = accountAddressString
                        remoteItem.from = "sip:" + entity.number + "@" + entity.remoteDomainWithoutPort()
                        remoteItem.source = 0
                    }
                }

                // The forward target is written after the direction branch, so FORWARDED items
                // also get the incoming-style to and from.
                if (entity.callType == CallType.FORWARDED) {
                    remoteItem.callHistory.associatedNumber = entity.forwardedTo
                }
            }
        }

        return SyncRequest.SyncItemRequest(remoteItem)
    }


    /**
     * The inverse of toSyncRequest. It parses the account string and call type, splits number and
     * domain by type, and resolves the local account by user@domain.
     */
    private fun toCallLogEntity(
        item: Remotesync.RemoteSyncItem,
        sipRemoteSync: SipRemoteSync,
        revision: Long = 0L
    ): CallLogEntity {
        val accountString = RemoteSyncUtil.parseAccountSyncString(
            item.account,
            item.itemType
        )
        val callType = getCallType(sipRemoteSync, item.state)

        val number: String
        var remoteDomain = ""

        when (callType) {
            CallType.CONFERENCE_HOSTED, CallType.CONFERENCE -> {
                number = item.callHistory.associatedUri
                remoteDomain = ""
            }
            CallType.OUTGOING -> {
                val to = item.to
                number = to.substringBefore('@').substringAfter(':').takeUnless { it.isEmpty() } ?: item.to

                remoteDomain = if (to.contains('@')) to.substringAfter('@').substringBeforeLast(':') // Outgoing case
                else item.from.substringAfter('@').substringBeforeLast(':')
            }
            else -> {
                val from = item.from
                number = from.substringAfter(':').substringBefore('@')
                remoteDomain = from.substringAfter('@').substringBeforeLast(':')
            }
        }

        val account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(accountString, EAccountType.Sip))
        val forwardedTo =
            if (callType == CallType.FORWARDED) item.callHistory.associatedNumber else ""
        val time = item.clientTimestamp - clockDiff
        val callDuration = item.callHistory.callDuration
        val provisioningUser = getProvisioningUser()
        // When no matching SIP account exists, the line id is -1 and the user name and domain are
        // empty.
        val lineId = account?.id ?: -1
        val accountUsername = account?.getStr(EAccountSetting.UserName) ?: ""
        val accountDomain = account?.getStr(EAccountSetting.Domain) ?: ""
        // An empty remote name falls back to the parsed number.
        val remoteName = item.callHistory.remoteName.ifEmpty { number }
        val isConference = (callType == CallType.CONFERENCE_HOSTED)
        val unread = !item.itemRead
        val uniqueId = item.uniqueID
        val serverID = item.serverID
        val primaryDeviceName = item.callHistory.primaryDeviceName

        return CallLogEntity(
            number = number,
            callType = callType,
            date = time,
            durationSeconds = callDuration,
            provisioningUser = provisioningUser,
            accountId = lineId,
            accountUsername = accountUsername,
            accountDomain = accountDomain,
            remoteDomain = remoteDomain,
            remoteName = remoteName,
            recordFileName = "",
            forwardedTo = forwardedTo,
            hostedCollab = isConference,
            unread = unread,
            uniqueId = uniqueId,
            serverId = serverID,
            syncRevision = revision,
            deviceName = primaryDeviceName
        )
    }

    private fun updateIfAnsweredElsewhere(
        entity: CallLogEntity,
        remoteSyncItem: Remotesync.RemoteSyncItem
    ) {
        // Without READ_PHONE_STATE the id is empty, and the check below never changes the type.
        val localDeviceId = if (PermissionHandler.checkPermission(
                BriaGraph.application.applicationContext,
                Manifest.permission.READ_PHONE_STATE
            )
        ) Utils.System.getHashedDeviceId(BriaGraph.application.applicationContext) else ""

        // Only INCOMING items change. An item whose primaryDeviceHash differs from this device's
        // hashed id becomes COMPLETED_ELSEWHERE. The entity is changed in place before the
        // database lookup.
        if (entity.callType == CallType.INCOMING && localDeviceId.isNotBlank() && localDeviceId != remoteSyncItem.callHistory.primaryDeviceHash) {
            entity.callType = CallType.COMPLETED_ELSEWHERE
        }
    }


    /**
     * The helper extracts the type value from state, which is then mapped back to a CallType.
     * Unknown values read as INCOMING. VOICE_MAIL is written as 1 by setState, so it reads back as
     * OUTGOING.
     */
    internal fun getCallType(sipRemoteSync: SipRemoteSync, state: Int): CallType {
        return when (sipRemoteSync.GetCallHistoryTypeHelper(state)) {
            1 -> CallType.OUTGOING
            2 -> CallType.INCOMING
            3 -> CallType.MISSED
            4 -> CallType.FORWARDED
            5 -> CallType.COMPLETED_ELSEWHERE
            6 -> CallType.BLOCKED
            10 -> CallType.CONFERENCE
            11 -> CallType.CONFERENCE_HOSTED
            else -> CallType.INCOMING
        }
    }

    /**
     * The when has no else and is used as a value, so every CallType must have a branch, and a new
     * constant will not compile without one.
     */
    private fun setState(sipRemoteSync: SipRemoteSync, callType: CallType, state: Int): Int {
        return when (callType) {
            CallType.MISSED -> sipRemoteSync.SetCallHistoryTypeBitsHelper(
                3,
                state
            )
            CallType.INCOMING -> sipRemoteSync.SetCallHistoryTypeBitsHelper(
                2,
                state
            )
            CallType.BLOCKED -> sipRemoteSync.SetCallHistoryTypeBitsHelper(
                6,
                state
            )
            CallType.COMPLETED_ELSEWHERE -> sipRemoteSync.SetCallHistoryTypeBitsHelper(
                5,
                state
            )
            CallType.CONFERENCE -> sipRemoteSync.SetCallHistoryTypeBitsHelper(
                10,
                state
            )
            CallType.CONFERENCE_HOSTED -> sipRemoteSync.SetCallHistoryTypeBitsHelper(
                11,
                state
            )
            CallType.OUTGOING -> sipRemoteSync.SetCallHistoryTypeBitsHelper(
                1,
                state
            )
            CallType.FORWARDED -> sipRemoteSync.SetCallHistoryTypeBitsHelper(
                4,
                state
            )
            CallType.VOICE_MAIL
            -> sipRemoteSync.SetCallHistoryTypeBitsHelper(
                1,
                state
            )
        }
    }

    /**
     * Passes 16 for CONFERENCE, 8 for CONFERENCE_HOSTED and 0 for every other type into the
     * feature-utilization bits of state.
     */
    private fun setCallUtilizationState(sipRemoteSync: SipRemoteSync, callType: CallType, state: Int): Int {
        if (callType == CallType.CONFERENCE) {
            return sipRemoteSync.SetCallFeatureUtilizationBitsHelper(
                16,
                state
            )
        } else if (callType == CallType.CONFERENCE_HOSTED) {
            return sipRemoteSync.SetCallFeatureUtilizationBitsHelper(
                8,
                state
            )
        } else {
            return sipRemoteSync.SetCallFeatureUtilizationBitsHelper(
                0,
                state
            )
        }
    }

    /**
     * The name is sent only when provisioning is enabled, and is empty otherwise.
     */
    private fun getProvisioningUser(): String {
        return if (settings.getBool(ESetting.FeatureProvisioning)) {
            settings.getStr(ESetting.ProvisioningUsername)
        } else {
            ""
        }
    }

    /**
     * Reads the URL and password from BriaGraph.settings, not from the injected settings. The
     * local key shadows the field, so it equals syncKey only while both sources hold the same URL.
     * The conference account is appended after the SIP accounts.
     */
    private fun createRemoteSyncData(accountList: List<Account>): RemoteSyncData {
        val connectionUrl = BriaGraph.settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
        val password = BriaGraph.settings.getStr(ESetting.CallHistoryStrettoSyncPassword)
        val syncKey = RemoteSyncKey(EAccountType.Sip, connectionUrl)
        val remoteSyncData = RemoteSyncData(syncKey)
        remoteSyncData.accountType = EAccountType.Sip
        remoteSyncData.password = password
        accountList.forEach {
            remoteSyncData.accountSyncString.add(RemoteSyncUtil.createAccountSyncString(it))
        }
        remoteSyncData.accountSyncString.add(conferenceAccount)
        return remoteSyncData
    }


}
