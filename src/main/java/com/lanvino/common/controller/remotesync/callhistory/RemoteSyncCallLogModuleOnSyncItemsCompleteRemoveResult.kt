/*
 * Ignores the Unit it receives and returns the captured item update, so a finished delete is
 * reported as the item it concerned.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import kotlin.Unit

internal class RemoteSyncCallLogModuleOnSyncItemsCompleteRemoveResult(private val item: Remotesync.RemoteSyncItemUpdate) : io.reactivex.functions.Function<Unit, Remotesync.RemoteSyncItemUpdate> {
	override fun apply(it: Unit): Remotesync.RemoteSyncItemUpdate {
		return item
	}
}
