/*
 * Callable that returns the call log entity captured at construction, the same instance each time
 * it is called.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

internal class RemoteSyncCallLogModuleOnSyncItemsCompleteEntityCallable(private val entity: CallLogEntity) : java.util.concurrent.Callable<CallLogEntity> {
	override fun call(): CallLogEntity {
		return entity
	}
}
