/*
 * Keeps one shared object that watches the cloud services connection and records proxy account
 * statuses. After start attaches it as an observer, each onConnected registers the JSON API
 * handler on the cloud XMPP phone. Each state event from that handler replaces the whole status
 * map, and a connection failure empties it.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy

import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.modules.BriaGraph
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.handler.XmppAccountJsonApiHandler
import com.rendator.sdk.pb.Xmpp

/**
 * The XMPP accounts the app keeps in the cloud through the JSON proxy. Once started it follows the
 * cloud connection without opening it itself, and keeps the last reported status of every proxy
 * account of the cloud XMPP phone.
 */
class XmppProxyAccounts private constructor() {

    private var started = false

    /** Status of each proxy account of the cloud, by account handle. */
    private val accountStatuses = HashMap<Int, Int>()

    private val accountJsonApiHandler = object : XmppAccountJsonApiHandler {
        override fun onAccountStateEvent(connectionHandle: Int, msg: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent) {
            // The map is replaced, not merged: any handle missing from an event drops out. The
            // handler and the failure callback both hold the map's lock while they change it.
            synchronized(accountStatuses) {
                accountStatuses.clear()
                msg.xmppAccountStateList.forEach { accountStatuses[it.account] = it.accountStatus }
                AccountsLog.d(TAG, "Proxy accounts in the cloud: $accountStatuses")
            }
        }
    }

    private val cloudServicesObserver = object : CloudServicesManager.ICloudServicesObserver {
        override fun onConnected() {
            // With no cloud XMPP phone yet, no handler is added, and nothing retries until the
            // next onConnected.
            val phone = cloudServicesManager.cloudXmppPhone ?: return
            // The contains check keeps the handler registered once per phone, because onConnected
            // can run more than once, both from start and from the manager.
            if (XmppAccount.getXmppAccountJsonApiHandlers(phone)?.contains(accountJsonApiHandler) != true) {
                XmppAccount.addXmppAccountJsonApiHandler(phone, accountJsonApiHandler)
            }
        }

        override fun onConnectionFailure() {
            synchronized(accountStatuses) { accountStatuses.clear() }
        }

        override fun endpointIdArrived() {
        }
    }

    private val cloudServicesManager: CloudServicesManager
        get() = BriaGraph.cloudServicesManager

    /** Starts following the cloud connection; later calls do nothing. */
    @Synchronized
    fun start() {
        // The method holds the object's lock, so two callers racing here still attach the observer
        // only once.
        if (started) return
        started = true
        AccountsLog.d(TAG, "start")
        cloudServicesManager.attachWeakObserverButDoNotConnect(cloudServicesObserver)
        // Attaching does not connect. If the connection is already up, its onConnected has already
        // passed, so it is called here directly to register the handler.
        if (cloudServicesManager.isConnected()) cloudServicesObserver.onConnected()
    }

    companion object {
        private const val TAG = "XmppProxyAccounts"

        /**
         * Kotlin's lazy uses synchronized initialization by default, so concurrent first calls to
         * getInstance get the same instance.
         */
        private val sharedInstance: XmppProxyAccounts by lazy { XmppProxyAccounts() }

        @JvmStatic
        fun getInstance(): XmppProxyAccounts = sharedInstance
    }
}
