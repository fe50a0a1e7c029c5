/*
 * Writes an updated call log entry back through the module's call log API and turns the update
 * result into a Maybe for the items-updated chain.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.Maybe

internal class RemoteSyncCallLogModuleOnItemsUpdatedSave(private val outer: RemoteSyncCallLogModuleOnItemsUpdated) : io.reactivex.functions.Function<CallLogEntity, Maybe<Int>> {
	override fun apply(it: CallLogEntity): Maybe<Int> {
		return outer.module.callLogApi.update(it, false).toMaybe()
	}
}
