/*
 * Deletes the local call log entry named by an item update's client id, then emits the original
 * item update once the delete finishes. If no entry is found or the delete emits nothing, the
 * Observable completes without the item.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import io.reactivex.Observable

internal class RemoteSyncCallLogModuleOnSyncItemsCompleteRemove(val module: RemoteSyncCallLogModule) : io.reactivex.functions.Function<Remotesync.RemoteSyncItemUpdate, Observable<Remotesync.RemoteSyncItemUpdate>> {
	override fun apply(it: Remotesync.RemoteSyncItemUpdate): Observable<Remotesync.RemoteSyncItemUpdate> {
		return module.callLogApi.get(it.clientID.toLong()).flatMap(RemoteSyncCallLogModuleOnSyncItemsCompleteRemoveDelete(this)).toObservable().map(RemoteSyncCallLogModuleOnSyncItemsCompleteRemoveResult(it))
	}
}
