package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

/**
 * Changes the entity in place; the event's read flag is inverted because the entity stores unread.
 */
internal class RemoteSyncCallLogModuleOnItemsUpdatedUnread(private val outer: RemoteSyncCallLogModuleOnItemsUpdated) : io.reactivex.functions.Function<CallLogEntity, CallLogEntity> {
	override fun apply(it: CallLogEntity): CallLogEntity {
		// Take over the read state reported in the update event
		it.unread = !outer.event.itemsUpdatedEvent.isRead
		return it
	}
}
