/*
 * Saves the entry stamped with its revision and server id through the call log API, turning the
 * update result into a Maybe for the sync-complete chain.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.Maybe

internal class RemoteSyncCallLogModuleOnSyncItemsCompleteSave(private val outer: RemoteSyncCallLogModuleOnSyncItemsComplete) : io.reactivex.functions.Function<CallLogEntity, Maybe<Int>> {
	override fun apply(it: CallLogEntity): Maybe<Int> {
		return outer.module.callLogApi.update(it, false).toMaybe()
	}
}
