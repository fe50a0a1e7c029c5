/*
 * Supplies the small functions that conference listeners are built with. These are reason
 * extractors per SDK failure type, checks that compare a conference list update with the requested
 * state, and mappers from SDK events to app types. The mode failure objects all delegate to one
 * lambda, so they behave alike and differ only in type. The update checks and the list mapper
 * share detailsOf, which picks the conference by id out of the update's list of changes.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.rendator.sdk.pb.VccsConference
import io.reactivex.functions.Function

/*
 * The failure reasons and update checks the conference listeners hand to their react methods.
 * Each failure handler gives the reason the SDK reported; each update check throws when the update
 * does not show what the listener asked for, which fails the listener's stream.
 */

internal val kickParticipantFailureHandler: (VccsConference.OnKickParticipantFailure) -> String = { it.reason }

internal val muteParticipantFailureHandler: (VccsConference.OnMuteParticipantFailure) -> String = { it.reason }

internal val setConferenceModeFailureHandler: (VccsConference.OnSetConferenceModeFailure) -> String = { it.reason }

/**
 * Config set and config query failures name their reason fields differently, so each has its own
 * extractor.
 */
internal val setConferenceConfigFailureHandler: (VccsConference.OnSetConferenceConfigFailure) -> String = { it.onSetConferenceConfigFailureReason }

internal val subscribeFailureHandler: (VccsConference.OnSubscribeFailure) -> String = { it.subscribeFailureReason }

internal val unsubscribeFailureHandler: (VccsConference.OnUnsubscribeFailure) -> String = { it.unsubscribeFailureReason }

/**
 * Video floor and video layout failures share one event type and read the same field.
 */
internal val videoFloorMixerOptionsCommandFailureHandler: (VccsConference.OnMixerOptionsCommandFailure) -> String = { it.subscribeFailureReason }

internal val videoLayoutMixerOptionsCommandFailureHandler: (VccsConference.OnMixerOptionsCommandFailure) -> String = { it.subscribeFailureReason }

/**
 * Kotlin's by delegates invoke to setConferenceModeFailureHandler, so this object returns the same
 * reason string.
 */
internal object SetMuteLockModeFailure : (VccsConference.OnSetConferenceModeFailure) -> String by setConferenceModeFailureHandler

internal object SetMuteOthersModeFailure : (VccsConference.OnSetConferenceModeFailure) -> String by setConferenceModeFailureHandler

internal object SetNetworkRecordingModeFailure : (VccsConference.OnSetConferenceModeFailure) -> String by setConferenceModeFailureHandler

internal object SetParticipantsLockModeFailure : (VccsConference.OnSetConferenceModeFailure) -> String by setConferenceModeFailureHandler

/**
 * Written out in full because its event type, OnSetIsRecordingFailure, has no shared handler to
 * delegate to.
 */
internal object SetParticipantRecordingIsRecordingFailure : (VccsConference.OnSetIsRecordingFailure) -> String {
    override fun invoke(failure: VccsConference.OnSetIsRecordingFailure): String = failure.reason
}

internal object ConferenceConfigFailureReason : (VccsConference.OnQueryConferenceConfigFailure) -> String {
    override fun invoke(failure: VccsConference.OnQueryConferenceConfigFailure): String = failure.onQueryConferenceConfigFailureReason
}

/** The details of the given conference in a list update, or null when the update does not name it. */
private fun VccsConference.OnConferenceListUpdated.detailsOf(conferenceId: Int): VccsConference.ConferenceDetails? =
        conferenceListUpdatedEvent.conferenceListChange.map { it.conferenceDetails }.firstOrNull { it != null && it.id == conferenceId }

/** Gives the listener's conference out of a list update, tagged with the listener's ids. */
internal class ConferenceDetailsListUpdatedMapper(private val listener: ConferenceDetailsSingleListener)
    : (VccsConference.OnConferenceListUpdated) -> EventHolder<VccsConference.ConferenceDetails>? {
    /**
     * Null when the update does not name the conference; when used as an event converter in
     * reactToObservableEvent, that null ends the stream with a conversion error.
     */
    override fun invoke(event: VccsConference.OnConferenceListUpdated): EventHolder<VccsConference.ConferenceDetails>? =
            event.detailsOf(listener.conferenceId)?.let { EventHolder(listener.accountId, listener.conferenceId, it) }
}

/** Passes only an update that shows the listener's conference with the requested mute lock. */
internal class MuteLockConferenceListUpdated(private val listener: SetMuteLockCompletableListener, private val event: VccsConference.OnConferenceListUpdated?)
    : (VccsConference.OnConferenceListUpdated) -> Unit {
    override fun invoke(update: VccsConference.OnConferenceListUpdated) {
        // An update without the conference gives null here, which matches neither true nor false,
        // so it throws as well. Example: the requested lock is true and the update shows muteLock
        // false, so it throws and the listener's stream fails.
        if (update.detailsOf(listener.conferenceId)?.muteLock != listener.lock) {
            throw IllegalStateException("Mute lock hasn't changed")
        }
    }
}

/** Passes only an update that shows the listener's conference with the requested participants lock. */
internal class ParticipantsLockConferenceListUpdated(private val listener: SetParticipantsLockCompletableListener, private val event: VccsConference.OnConferenceListUpdated?)
    : (VccsConference.OnConferenceListUpdated) -> Unit {
    override fun invoke(update: VccsConference.OnConferenceListUpdated) {
        // Same rule as the mute lock check: a missing conference, or a participant lock that
        // differs from the requested one, throws.
        if (update.detailsOf(listener.conferenceId)?.participantLock != listener.lock) {
            throw IllegalStateException("Participants lock hasn't changed")
        }
    }
}

/** Passes only an update that shows the conference with the requested video layout. */
internal fun videoLayoutConferenceListUpdatedHandler(impl: SipVccsConferenceApiImpl, accountId: Int, conferenceId: Int,
                                                    layout: VccsConference.VideoLayout, listener: VideoLayoutCompletableListener)
        : (VccsConference.OnConferenceListUpdated) -> Unit = { update ->
    if (update.detailsOf(conferenceId)?.videoLayout != layout) {
        // Also reached when the update does not list the conference, since null never equals a
        // layout.
        throw IllegalStateException("Video layout hasn't changed")
    }
}

/** The user's conference settings out of the SDK's config event. */
internal class ConferenceConfigMapper : Function<EventHolder<VccsConference.ConferenceConfigEvent>, EventHolder<ConferenceConfig>> {
    /**
     * Keeps the account and conference ids and reads the four settings from the SDK event;
     * noModeratorOverrunMinutes becomes overrunMinutes.
     */
    override fun apply(holder: EventHolder<VccsConference.ConferenceConfigEvent>): EventHolder<ConferenceConfig> =
            EventHolder(holder.accountId, holder.conferenceId, with(holder.data) {
                ConferenceConfig(participantPin, moderatorPin, moderated, noModeratorOverrunMinutes)
            })
}
