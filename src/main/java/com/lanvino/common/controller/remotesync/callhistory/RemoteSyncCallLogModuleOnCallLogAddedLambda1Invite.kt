/*
 * Copies the conference invite URL into the captured call log entry's number and returns that same
 * entity, changed in place rather than copied.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl

internal class RemoteSyncCallLogModuleOnCallLogAddedLambda1Invite(private val entity: CallLogEntity) : io.reactivex.functions.Function<ReactiveCollabApiImpl.ConferenceInvite, CallLogEntity> {
	override fun apply(it: ReactiveCollabApiImpl.ConferenceInvite): CallLogEntity {
		entity.number = it.url
		return entity
	}
}
