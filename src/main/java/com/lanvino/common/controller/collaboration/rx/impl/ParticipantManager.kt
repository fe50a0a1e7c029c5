/*
 * Keeps one process-wide copy of the attended conference's participants, keyed by participant
 * number, with the shared state guarded by synchronizing on the object. updateParticipants
 * snapshots the previous state, replaces the map from a full list and returns a Diff computed
 * against that snapshot. The presenter is set separately through setPresenter. Any change to the
 * presenter, or its removal because it left the list, raises a flag that the next Diff reports and
 * then resets.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.rendator.sdk.pb.VccsConference.ConferenceDetails
import com.rendator.sdk.pb.VccsConference.ParticipantStatus

/**
 * The participants of the attended conference as last reported, this client's own entry among
 * them (the one with the conference's socket participant number) and the screen share presenter.
 */
object ParticipantManager {

    /** Call status of a participant who has left or was removed. */
    private const val CALL_STATUS_DISCONNECTED = 3

    /** What one participant list update changed. */
    data class Diff(
            val joined: List<ParticipantStatus>,
            val left: List<ParticipantStatus>,
            val updated: List<ParticipantStatus>,
            val isNewList: Boolean,
            val isSelfChanged: Boolean,
            val hasSelfJustJoined: Boolean,
            val moderatorsChanged: Boolean,
            val isPresenterChanged: Boolean)

    /**
     * LinkedHashMap keeps the order of the last list; a number listed twice keeps its last entry.
     */
    private val participants = LinkedHashMap<Int, ParticipantStatus>()
    /**
     * -1 means no own entry is known, so getSelf returns null.
     */
    private var selfNumber = -1
    private var presenter: ParticipantStatus? = null
    private var presenterChanged = false

    @JvmStatic
    @Synchronized
    fun updateParticipants(statuses: List<ParticipantStatus>?, details: ConferenceDetails?): Diff {
        // A copy, so the diff below compares against the state before this update.
        val old = LinkedHashMap(participants)
        val oldSelf = getSelf()
        val hadModerators = getHasModerators()
        // With a null list the map stays as it was, so all three lists come out empty and only the
        // own entry and the presenter flag can change.
        if (statuses != null) {
            participants.clear()
            statuses.forEach { participants[it.participantNumber] = it }
        }
        selfNumber = details?.socketParticipantNumber ?: -1

        val joined = participants.values.filter { !old.containsKey(it.participantNumber) }
        // Someone still listed but newly disconnected (3) counts as left, and also as updated
        // because the call status differs; for example, participant 5 going from status 1 to 3
        // appears in both lists.
        val left = old.values.filter { !participants.containsKey(it.participantNumber) } +
                participants.values.filter { it.callStatus == CALL_STATUS_DISCONNECTED && old[it.participantNumber]?.callStatus != CALL_STATUS_DISCONNECTED }
        // Newcomers have no old entry, so they are never in updated.
        val updated = participants.values.filter { current -> old[current.participantNumber]?.let { !sameState(it, current) } ?: false }

        val self = getSelf()
        // The presenter is matched by number, so a presenter still listed with a changed status
        // stays.
        if (presenter != null && !participants.containsKey(presenter!!.participantNumber)) {
            presenter = null
            presenterChanged = true
        }
        // isNewList is true only when the list goes from empty to filled, as happens after clear.
        val diff = Diff(joined, left, updated,
                isNewList = old.isEmpty() && participants.isNotEmpty(),
                isSelfChanged = self != null && (oldSelf == null || !sameState(oldSelf, self)),
                hasSelfJustJoined = oldSelf == null && self != null,
                moderatorsChanged = hadModerators != getHasModerators(),
                isPresenterChanged = presenterChanged)
        // Reset so that each presenter change is reported by exactly one Diff.
        presenterChanged = false
        return diff
    }

    /**
     * Only these six fields count; a change anywhere else in a participant's status is not
     * reported as an update.
     */
    private fun sameState(a: ParticipantStatus, b: ParticipantStatus): Boolean =
            a.displayName == b.displayName && a.callStatus == b.callStatus && a.isModerator == b.isModerator &&
                    a.isMuted == b.isMuted && a.hasVideoFloor == b.hasVideoFloor && a.isRecording == b.isRecording

    @JvmStatic
    @Synchronized
    fun getSelf(): ParticipantStatus? = participants[selfNumber]

    @JvmStatic
    @Synchronized
    fun findById(participantNumber: Int): ParticipantStatus? = participants[participantNumber]

    @JvmStatic
    @Synchronized
    fun getPresenter(): ParticipantStatus? = presenter

    @JvmStatic
    @Synchronized
    fun setPresenter(newPresenter: ParticipantStatus?) {
        // Compared by number, so setting the same participant with a new status object raises no
        // change; once raised, the flag stays until the next updateParticipants.
        presenterChanged = presenterChanged || presenter?.participantNumber != newPresenter?.participantNumber
        presenter = newPresenter
    }

    /**
     * Moderators who have disconnected do not count.
     */
    @JvmStatic
    @Synchronized
    fun getHasModerators(): Boolean = participants.values.any { it.isModerator && it.callStatus != CALL_STATUS_DISCONNECTED }

    @JvmStatic
    @Synchronized
    fun isCurrentUserModerator(): Boolean = getSelf()?.isModerator ?: false

    @JvmStatic
    @Synchronized
    fun isAnyRecording(): Boolean = participants.values.any { it.isRecording }

    @JvmStatic
    @Synchronized
    fun isEmpty(): Boolean = participants.isEmpty()

    /** With [includeDisconnected] false, those who have left are not listed. */
    @JvmStatic
    @Synchronized
    fun getParticipants(includeDisconnected: Boolean): List<ParticipantStatus> =
            participants.values.filter { includeDisconnected || it.callStatus != CALL_STATUS_DISCONNECTED }

    /** Takes this client's own entry out of [list]; true if it was there. */
    @JvmStatic
    fun removeParticipant(self: ParticipantStatus, list: MutableList<ParticipantStatus>): Boolean =
            list.removeAll { it.participantNumber == self.participantNumber }

    /** Forgets the participants and this client's entry, and with [clearPresenter] the presenter. */
    @JvmStatic
    @Synchronized
    fun clear(clearPresenter: Boolean) {
        participants.clear()
        selfNumber = -1
        if (clearPresenter) {
            presenter = null
        }
        // Any pending presenter change is dropped without being reported.
        presenterChanged = false
    }
}
