/*
 * Holds the mutable sync state for one key. Account sync strings stay unique and keep their
 * insertion order, and the state starts at None.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.settings.branding.EAccountType
import com.rendator.sdk.handler.SipRemoteSyncHandler

data class RemoteSyncData(var key: RemoteSyncKey) {
    var accountSyncString: MutableSet<String> = LinkedHashSet()
    /**
     * Lateinit fields throw if they are read before they are assigned. Equality and hashing use
     * only key.
     */
    lateinit var remoteSyncHandler: SipRemoteSyncHandler.SipRemoteSyncAdapter
    var state: ERemoteSyncState = ERemoteSyncState.None
    lateinit var accountType: EAccountType
    lateinit var password: String
}
