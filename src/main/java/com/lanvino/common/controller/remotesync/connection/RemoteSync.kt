/*
 * Wraps one SipRemoteSync together with its RemoteSyncData and forwards fetch, sync and update
 * requests to the SDK, returning its Long results. The constructor narrows the shared
 * RemoteSyncConnectionManager event stream to events from this SDK instance, and the results of
 * those requests arrive on that stream. connect configures and opens the connection only while the
 * state is None or Disconnected; disconnect and setAccounts later close it or change its account
 * list. Connection state is kept in the RemoteSyncData object rather than here, so other holders
 * of that object see the changes.
 */
package com.lanvino.common.controller.remotesync.connection

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.RemoteSyncData
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync
import com.rendator.sdk.pb.WebSocketSettings

import io.reactivex.Observable

class RemoteSync {

    private val TAG = javaClass.name

    var sipRemoteSync: SipRemoteSync
    var remoteSyncData: RemoteSyncData

    val observable: Observable<RemoteSyncEventHandler>

    constructor(sipRemoteSync: SipRemoteSync, remoteSyncData: RemoteSyncData) {
        this.sipRemoteSync = sipRemoteSync
        this.remoteSyncData = remoteSyncData
        // The lambda reads this.sipRemoteSync each time an event arrives, so reassigning the var
        // later changes which events pass the filter.
        observable = RemoteSyncConnectionManager.events.filter { it.sipRemoteSync == this.sipRemoteSync }
    }

    /**
     * This method and the fetch, sync, update and count methods below only forward to
     * sipRemoteSync and return its result unchanged; this class makes no state check before them.
     */
    fun fetchConversations(lowestClientCreatedTime: Long, highestClientCreatedTime: Long, count: Int, offset: Int): Long {
        return sipRemoteSync.fetchConversations(lowestClientCreatedTime, highestClientCreatedTime, count, offset)
    }

    fun fetchConversations(list: List<String>): Long {
        return sipRemoteSync.fetchConversations(list)
    }

    fun fetchRangeCreatedTime(
        lowestCreatedTime: Long,
        highestCreatedTime: Long,
        listItemTypes: MutableList<Int>,
        conversationID: String,
        accountSync: String,
        includeDeleted: Boolean,
        numberOfMessages: Int,
        offset: Int,
        ascending: Boolean
    ): Long {
        return sipRemoteSync.fetchRangeCreatedTime(
            lowestCreatedTime, highestCreatedTime,
            listItemTypes, conversationID, accountSync, includeDeleted, numberOfMessages, offset, ascending
        )
    }

    fun fetchRangeRevision(
        lowestRevision: Long,
        highestRevision: Long,
        listItemTypes: List<Int>,
        conversationID: String,
        accountSync: String,
        includeDeleted: Boolean,
        numberOfMessages: Int,
        offset: Int,
        ascending: Boolean
    ): Long {
        return sipRemoteSync.fetchRangeRevision(
            lowestRevision, highestRevision,
            listItemTypes, conversationID, accountSync, includeDeleted, numberOfMessages, offset, ascending
        )
    }

    fun syncItem(remoteSyncItem: Remotesync.RemoteSyncItem): Long {
        return sipRemoteSync.syncItem(remoteSyncItem)
    }

    fun syncItems(list: List<Remotesync.RemoteSyncItem>): Long {
        // The cast does not copy and succeeds for any Kotlin List on the JVM, since read-only and
        // mutable lists share java.util.List.
        return sipRemoteSync.syncItems(list as MutableList<Remotesync.RemoteSyncItem>?)
    }

    fun updateItem(serverId: Long, clientId: String, read: Boolean, deleted: Boolean, state: Int): Long {
        return sipRemoteSync.updateItem(serverId, clientId, read, deleted, state)
    }

    /**
     * Same as the overload above but also passes a call duration.
     */
    fun updateItem(serverId: Long, clientId: String, read: Boolean, deleted: Boolean, state: Int, callDuration: Int): Long {
        return sipRemoteSync.updateItem(serverId, clientId, read, deleted, state, callDuration)
    }

    fun updateItems(
        listOfAccounts: MutableList<String>,
        listItemTypes: MutableList<Int>,
        listConversationIds: MutableList<String>,
        listServerIds: MutableList<Long>,
        read: Boolean, deleted: Boolean
    ): Long {
        return sipRemoteSync.updateItems(listOfAccounts, listItemTypes, listConversationIds, listServerIds, read, deleted)
    }

    fun updateConversation(
        accountSync: String, conversationID: String, hiClientCreatedTime: Long, areItemsRead: Boolean, deleted: Boolean
    ): Long {
        return sipRemoteSync.updateConversation(accountSync, conversationID, hiClientCreatedTime, areItemsRead, deleted)
    }

    fun getMessageCount(accountSyncString: String, list: ArrayList<Int>): Long {
        return sipRemoteSync.getMessageCount(accountSyncString, list)
    }

    /**
     * Any other state, such as Connecting, makes connect do nothing, so calling connect again
     * while a connection is opening does not send a second Connect.
     */
    private fun shouldConnect(data: RemoteSyncData): Boolean {
        return data.state == ERemoteSyncState.None || data.state == ERemoteSyncState.Disconnected
    }

    private fun openConnection(data: RemoteSyncData) {
        Log.d(TAG, "Open connection for account: ${data.accountSyncString}")

        val settings = configureSettings(data)
        sipRemoteSync.ConfigureSettings(settings)

        // The state is set before Connect is issued, so it already reads Connecting when the SDK
        // starts on the request.
        data.state = ERemoteSyncState.Connecting

        val requestId = sipRemoteSync.Connect()

        Log.d(
            TAG,
            "Connect called for remote sync connection for accounts ${data.accountSyncString}, request id: $requestId"
        )
    }

    /**
     * Builds the settings for the SDK from data: the WebSocket URL taken from data.key.server, the
     * password, the account sync strings and a description of this device.
     */
    private fun configureSettings(data: RemoteSyncData): Remotesync.RemoteSyncSettings {
        val settings = Remotesync.RemoteSyncSettings()
        val webSettings = WebSocketSettings()

        webSettings.webSocketURL = data.key.server

        webSettings.logJSONPayload = false
        settings.webSocketSettings = webSettings
        settings.setPassword(data.password)

        val accountSyncStrings = ArrayList<String>()
        var i = 0

        // Inserting at index i as it counts up from 0 appends in order, so the list matches
        // data.accountSyncString; for example, a then b is stored at 0 then 1.
        for (sync in data.accountSyncString) {
            accountSyncStrings.add(i, sync)
            Log.d(TAG, "Account sync string: $sync")
            i++
        }

        settings.accounts = accountSyncStrings

        val clientInfo = Remotesync.ClientDeviceInfo()

        // On SecurityException the device hash is left unset and the settings are still built and
        // returned.
        try {
            clientInfo.clientDeviceHash = Utils.System.getHashedDeviceId(BriaGraph.application.applicationContext)
        } catch (e: SecurityException) {
            Log.e(TAG, "Currently, application will not be entered without phone permission: $e")
        }

        val device = Utils.getDevice(BriaGraph.application.applicationContext)
        clientInfo.clientDeviceName = device.deviceModelVerbose
        clientInfo.clientDevicePlatform = "Android"
        settings.clientDeviceInfo = clientInfo

        return settings
    }

    fun connect() {
        if (shouldConnect(remoteSyncData)) {
            Log.d(
                TAG,
                "Open connection called for remote sync for accounts: ${remoteSyncData.accountSyncString}, sipRemoteSync: $sipRemoteSync"
            )

            openConnection(remoteSyncData)
        }
    }

    /**
     * When the feature is off, the method returns before calling the SDK and leaves the state
     * unchanged.
     */
    fun disconnect() {
        Log.d(TAG, "Disconnect called on remote sync connection for accounts: ${remoteSyncData.accountSyncString}")

        if (!RemoteSyncUtil.checkFeature()) {
            Log.d(TAG, "Remote sync feature is disabled")

            return
        }

        sipRemoteSync.Disconnect()
        Log.d(TAG, "Disconnect called for remote sync for accounts ${remoteSyncData.accountSyncString}")
        // The state is set only after Disconnect returns, which lets a later connect open the
        // connection again.
        remoteSyncData.state = ERemoteSyncState.Disconnected
    }

    fun setAccounts() {
        Log.d(TAG, "Set accounts - sync acc size: ${remoteSyncData.accountSyncString.size}, loggedIn: ${remoteSyncData.state.name}")

        // A non-SIP account type with no sync strings disconnects instead of sending an empty
        // list; a SIP account type still sends the empty list.
        if (remoteSyncData.accountSyncString.isEmpty() && remoteSyncData.accountType != EAccountType.Sip) {
            disconnect()
            return
        }

        // The SDK receives a new ArrayList copy, not the list held by remoteSyncData.
        val listOfAccounts = ArrayList(remoteSyncData.accountSyncString)
        val requestId = sipRemoteSync.setAccounts(listOfAccounts)
        Log.d(TAG, "SetAccounts request sent, reqId: $requestId")
    }

    fun containsAccount(account: Account): Boolean {
        // Builds the sync string for the account and checks whether it is among this connection's
        // account sync strings.
        return remoteSyncData.accountSyncString.contains(RemoteSyncUtil.createAccountSyncString(account))
    }
}
