/*
 * For each server id in an items-updated event, loads the matching call log entry, applies the
 * event's read state to it, and then saves it, emitting the save result as an Observable.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler

import io.reactivex.Observable

internal class RemoteSyncCallLogModuleOnItemsUpdated(val module: RemoteSyncCallLogModule, val event: RemoteSyncEventHandler.OnItemsUpdated) : io.reactivex.functions.Function<Long, Observable<Int>> {
	override fun apply(it: Long): Observable<Int> {
		return module.callLogApi.getByServerId(it).map(RemoteSyncCallLogModuleOnItemsUpdatedUnread(this)).flatMap(RemoteSyncCallLogModuleOnItemsUpdatedSave(this)).toObservable()
	}
}
