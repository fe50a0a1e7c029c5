/*
 * Completes a video-layout change once videoLayoutConferenceListUpdatedHandler handles a
 * conference-list update, and sends mixer-option command failures to reactToCompletableError with
 * videoLayoutMixerOptionsCommandFailureHandler.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class VideoLayoutCompletableListener(
    private val impl: SipVccsConferenceApiImpl,
    override val accountId: Int,
    override val conferenceId: Int,
    private val layout: VccsConference.VideoLayout,
    listenerAccountId: Int,
    listenerConferenceId: Int
) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {
    override fun onConferenceListUpdated(
        api: SipVccsConferenceApi?,
        event: VccsConference.OnConferenceListUpdated?
    ): Int {
        // A new handler is built on every callback from impl, both ids, the requested layout and
        // this listener. It is passed to reactToCompletableSuccess as its third argument in place
        // of an inline lambda.
        reactToCompletableSuccess(
            event,
            "Video layout change event is missing",
            videoLayoutConferenceListUpdatedHandler(impl, accountId, conferenceId, layout, this)
        )

        return 0
    }

    override fun onMixerOptionsCommandFailure(
        api: SipVccsConferenceApi?,
        error: VccsConference.OnMixerOptionsCommandFailure?
    ): Int {
        reactToCompletableError(error, videoLayoutMixerOptionsCommandFailureHandler)
        return 0
    }

}
