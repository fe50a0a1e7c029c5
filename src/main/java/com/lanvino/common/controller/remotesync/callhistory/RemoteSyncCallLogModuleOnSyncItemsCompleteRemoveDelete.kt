/*
 * Deletes a call log entry through the module's call log API and wraps the Unit result in a Maybe,
 * so that the remove chain can go on.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.Maybe

import kotlin.Unit

internal class RemoteSyncCallLogModuleOnSyncItemsCompleteRemoveDelete(private val outer: RemoteSyncCallLogModuleOnSyncItemsCompleteRemove) : io.reactivex.functions.Function<CallLogEntity, Maybe<Unit>> {
	override fun apply(it: CallLogEntity): Maybe<Unit> {
		return outer.module.callLogApi.delete(it, false).toMaybe()
	}
}
