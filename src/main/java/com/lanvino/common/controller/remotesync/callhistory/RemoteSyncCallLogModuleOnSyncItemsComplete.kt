/*
 * When a sync batch completes, each item update is handled by loading the local call log entry by
 * its client id, stamping it with the event's revision and the item's server id, and saving it,
 * with the result emitted as an Observable.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.rendator.sdk.pb.Remotesync

import io.reactivex.Observable

internal class RemoteSyncCallLogModuleOnSyncItemsComplete(val module: RemoteSyncCallLogModule, val event: RemoteSyncEventHandler.OnSyncItemsComplete) : io.reactivex.functions.Function<Remotesync.RemoteSyncItemUpdate, Observable<Int>> {
	override fun apply(it: Remotesync.RemoteSyncItemUpdate): Observable<Int> {
		// The client id is converted to Long for the local lookup.
		return module.callLogApi.get(it.clientID.toLong()).map(RemoteSyncCallLogModuleOnSyncItemsCompleteRevision(this, it)).flatMap(RemoteSyncCallLogModuleOnSyncItemsCompleteSave(this)).toObservable()
	}
}
