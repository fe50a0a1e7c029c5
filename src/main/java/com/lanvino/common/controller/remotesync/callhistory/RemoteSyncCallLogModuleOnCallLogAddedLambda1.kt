/*
 * Turns a newly added call log entry into a Maybe of that entry. Hosted conference entries are
 * first resolved through the collaboration controller's invite URL, which replaces their number,
 * and every other call type is emitted unchanged at once.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.modules.BriaGraph

import io.reactivex.Maybe

internal class RemoteSyncCallLogModuleOnCallLogAddedLambda1(val module: RemoteSyncCallLogModule) : io.reactivex.functions.Function<CallLogEntity, Maybe<CallLogEntity>> {
	override fun apply(it: CallLogEntity): Maybe<CallLogEntity> {
		// Hosted conference entries take the collaboration invite URL as their number
		return when {
			// A failed URL lookup is logged by the error consumer but still reaches the subscriber
			// as an error.
			it.callType == CallType.CONFERENCE_HOSTED -> BriaGraph.collaborationController.rx().getInviteUrl().map(RemoteSyncCallLogModuleOnCallLogAddedLambda1Invite(it)).doOnError(RemoteSyncCallLogModuleOnCallLogAddedLambda1Error(this)).toMaybe()
			else -> Maybe.just(it)
		}
	}
}
