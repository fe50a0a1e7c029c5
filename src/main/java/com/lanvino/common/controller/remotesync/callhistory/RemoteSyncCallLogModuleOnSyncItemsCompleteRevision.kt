/*
 * Stamps a call log entry with the revision from the completed sync event and the server id from
 * the item update, then returns the same changed instance for saving.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

internal class RemoteSyncCallLogModuleOnSyncItemsCompleteRevision(private val outer: RemoteSyncCallLogModuleOnSyncItemsComplete, private val item: Remotesync.RemoteSyncItemUpdate) : io.reactivex.functions.Function<CallLogEntity, CallLogEntity> {
	override fun apply(it: CallLogEntity): CallLogEntity {
		it.syncRevision = outer.event.syncItemsCompleteEvent.revision
		it.serverId = item.serverID
		return it
	}
}
