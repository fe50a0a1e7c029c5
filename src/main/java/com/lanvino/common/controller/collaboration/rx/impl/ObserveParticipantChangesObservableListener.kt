/*
 * Turns every participant-list update into an EventHolder that carries this listener's accountId,
 * conferenceId and the participant statuses. The holder is built inside the lambda given to
 * reactToObservableEvent. Unlike the completable listeners, it holds no expected value and rejects
 * no update itself.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerObservable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class ObserveParticipantChangesObservableListener(

        override val accountId: Int,
        override val conferenceId: Int,
        listenerAccountId: Int,
        listenerConferenceId: Int
) : ConferenceListenerObservable<EventHolder<out List<VccsConference.ParticipantStatus>>>(listenerAccountId, listenerConferenceId) {

    override fun onParticipantListUpdated(api: SipVccsConferenceApi?, e: VccsConference.OnParticipantListUpdated?) = with(SipVccsConferenceApiImpl) {
        reactToObservableEvent(e, "Participant list change event is missing") { event ->

            EventHolder(accountId,
                    conferenceId,
                    event
                    .participantListUpdatedEvent
                    .participantListUpdatedEvent
                    .filter { it.participantStatus != null }
                    .map { it.participantStatus }
            )
        }
        0
    }

}
