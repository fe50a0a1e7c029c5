/*
 * Turns each callback-based conference operation of the SDK's SipVccsConferenceApi into an RxJava
 * Single, Completable or Observable. Every public method builds a one-off listener subclass that
 * overrides the callback or callbacks it waits for. It pairs that listener with a lambda that
 * makes the SDK request and passes both to one of three create helpers. On subscription the helper
 * stores the emitter in the listener, registers the listener with the SDK, arranges its removal
 * when the stream ends or is disposed, and then makes the request, turning a non-zero return code
 * into a CollabConferenceException. From there the listener's callback inspects each payload and
 * emits, completes, fails or keeps waiting for a later event, and when no SDK instance was
 * supplied every method returns an already failed stream.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfigFlags
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfigValues
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerObservable
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Implementation of our [ISipVccsConferenceApi] API. Currently it simply wraps
 * all calls to [SipVccsConferenceApi] with Rx layer so that we may use
 * more functional approach in our code. Any exception is wrapped into
 * [CollabConferenceException] and propagated through Rx chain.
 */
class SipVccsConferenceApiImpl constructor(private val conferenceManager: SipVccsConferenceApi?) : ISipVccsConferenceApi {

    /**
     * Assume failure if API pointer is NULL, otherwise, we got it so
     * call SDK interface and handle resulting code.
     * Everything else happens in [ConferenceListenerSingle]
     */
    private fun <E> createSingle(listener: ConferenceListenerSingle<E>, apiCall: (SipVccsConferenceApi) -> Int): Single<E> {
        // The ids are read from the listener up front because both failure paths below label their
        // CollabConferenceException with them, including the path where no SDK instance exists at
        // all.
        val accountId = listener.accountId
        val conferenceId = listener.conferenceId
        // The null check happens once, when the Single is built. With an SDK instance the work is
        // deferred, since Single.create runs its body only when something subscribes, and again
        // for each new subscriber, each run reusing this same listener object.
        conferenceManager?.let { api ->
            return Single.create { e ->
                listener.emitter = e
                // The emitter is stored before the listener is registered, and the listener is
                // registered before the SDK call, so an event delivered as soon as the request is
                // made already finds both in place.
                api.addHandler(listener)
                // RxJava runs this cancellable both when the subscriber disposes and after the
                // emitter reaches onSuccess or onError, so the listener is unhooked from the SDK
                // in every ending, including the failed-call error just below.
                e.setCancellable { api.removeHandler(listener) }
                // Any non-zero return from the SDK call counts as failure, whatever its value;
                // zero means the request was accepted and the outcome is left to the listener's
                // callback.
                if (apiCall(api) != 0)
                    e.onError(CollabConferenceException(accountId, conferenceId, ERROR_ACTION_FAILED))
            }
        }
        // Reached only when no SDK instance was given: the Single fails at subscription with
        // ERROR_API_MISSING and no request is ever made.
        return Single.error(CollabConferenceException(accountId, conferenceId, ERROR_API_MISSING))
    }

    /**
     * Assume failure if API pointer is NULL, otherwise, we got it so
     * call SDK interface and handle resulting code.
     * Everything else happens in [ConferenceListenerCompletable]
     */
    private fun createCompletable(listener: ConferenceListenerCompletable, apiCall: (SipVccsConferenceApi) -> Int): Completable {
        // Same flow as createSingle, but the listener ends the stream with onComplete instead of a
        // value, so operations that only change conference state can report success without a
        // payload.
        val accountId = listener.accountId
        val conferenceId = listener.conferenceId
        conferenceManager?.let { api ->
            return Completable.create { e ->
                listener.emitter = e
                api.addHandler(listener)
                // For a Completable, dispose, onComplete and onError all run this cancellable, so
                // the listener never stays registered after the operation has finished.
                e.setCancellable { api.removeHandler(listener) }
                if (apiCall(api) != 0)
                    e.onError(CollabConferenceException(accountId, conferenceId, ERROR_ACTION_FAILED))
            }
        }
        // Without an SDK instance the Completable fails at once with ERROR_API_MISSING.
        return Completable.error(CollabConferenceException(accountId, conferenceId, ERROR_API_MISSING))
    }

    /**
     * Assume failure if API pointer is NULL, otherwise, we got it so
     * call SDK interface and handle resulting code.
     * Everything else happens in [ConferenceListenerObservable]
     */
    private fun <E> createObservable(listener: ConferenceListenerObservable<E>, apiCall: (SipVccsConferenceApi) -> Int): Observable<E> {
        // Observable variant: the listener may call onNext many times, so the handler stays
        // registered until the subscriber disposes or the listener ends the stream with onError.
        val accountId = listener.accountId
        val conferenceId = listener.conferenceId
        conferenceManager?.let { api ->
            return Observable.create { e ->
                listener.emitter = e
                api.addHandler(listener)
                e.setCancellable { api.removeHandler(listener) }
                // The observe methods below pass a call that returns 0, so for them this branch is
                // never taken and the stream only carries events the SDK pushes on its own.
                if (apiCall(api) != 0)
                    e.onError(CollabConferenceException(accountId, conferenceId, ERROR_ACTION_FAILED))
            }
        }
        // Without an SDK instance the Observable fails at once with ERROR_API_MISSING.
        return Observable.error(CollabConferenceException(accountId, conferenceId, ERROR_API_MISSING))
    }

    /**
     * We can be subscribed for multiple conferences. So filter out events
     * destined for different conferences IDs. Also, there should be at least
     * one event present matching required conference ID. If this check passes
     * extract details and return whatever converter gives us.
     */
    private fun <R> withDetails(conferenceId: Int, event: VccsConference.OnConferenceListUpdated, converter: (VccsConference.ConferenceDetails) -> R): R? {
        // A list update with zero changes yields null straight away. Example: changes for
        // conferences 5 and 7 with conferenceId 7 give converter(details of 7); with conferenceId
        // 9 nothing matches and the result is null, as it is here; when several changes share the
        // id, only the first one reaches the converter.
        if (event.conferenceListUpdatedEvent.conferenceListChangeCount > 0) {
            val specificId = event.conferenceListUpdatedEvent.conferenceListChange
                    .filter { it.conferenceDetails.id == conferenceId }
            // Callers treat null as "nothing about this conference in this update" and keep
            // waiting for the next one rather than failing.
            return specificId.map { it.conferenceDetails }.firstOrNull()?.let(converter)
        }
        return null
    }

    /**
     * Asks the SDK for the connection info tied to subscriptionCode. The listener is built with
     * -2147483647 as its conference id, and that is the id the returned EventHolder and any error
     * carry.
     */
    override fun getConferenceConnectionInfo(accountId: Int, subscriptionCode: String): Single<EventHolder<VccsConference.ConferenceConnectionInfoEvent>> {
        val connectionInfoSingleListener = object : ConferenceListenerSingle<EventHolder<VccsConference.ConferenceConnectionInfoEvent>>(accountId, -2147483647) {
            override fun onConferenceConnectionInfo(api: SipVccsConferenceApi, msg: VccsConference.OnConferenceConnectionInfo): Int {
                // The first connection-info callback settles the Single either way: success when
                // the payload is set, otherwise an error with CONNECTION_EVENT_MISSING.
                if (msg.hasConferenceConnectionInfoEvent())
                    emitter?.onSuccess(EventHolder(accountId, conferenceId, msg.conferenceConnectionInfoEvent))
                else
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, CONNECTION_EVENT_MISSING))
                // Every callback in this file returns 0 whatever happened; the outcome reaches
                // callers only through the emitter.
                return 0
            }
        }
        val connectionInfoApiCall: (SipVccsConferenceApi) -> Int = { it.getConferenceConnectionInfo(accountId, subscriptionCode) }
        return createSingle(connectionInfoSingleListener, connectionInfoApiCall)
    }

    /**
     * Fetches every conference on the account; like the other account-wide calls it labels its
     * EventHolder with -2147483647 as conference id.
     */
    override fun getConferenceList(accountId: Int): Single<EventHolder<List<VccsConference.ConferenceDetails>>> {
        val listSingleListener = object : ConferenceListenerSingle<EventHolder<List<VccsConference.ConferenceDetails>>>(accountId, -2147483647) {
            override fun onConferenceListUpdated(api: SipVccsConferenceApi, msg: VccsConference.OnConferenceListUpdated): Int {
                if (msg.hasConferenceListUpdatedEvent())
                    // All changes in the first list update are mapped to one list of details
                    // without filtering by id, so an update with zero changes gives a Single of an
                    // empty list.
                    emitter?.onSuccess(EventHolder(accountId, conferenceId, msg.conferenceListUpdatedEvent.conferenceListChange.map { it.conferenceDetails }))
                else
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, LIST_EVENT_MISSING))
                return 0
            }
        }
        val listApiCall: (SipVccsConferenceApi) -> Int = { it.queryConferenceList(accountId) }
        return createSingle(listSingleListener, listApiCall)
    }

    /**
     * Unlike getConferenceList, this waits for a list update that contains the requested
     * conference. Updates about other conferences are ignored, and the Single stays pending until
     * a matching one arrives or the subscriber disposes.
     */
    override fun getConferenceDetails(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.ConferenceDetails>> {
        val detailsSingleListener = object : ConferenceListenerSingle<EventHolder<VccsConference.ConferenceDetails>>(accountId, conferenceId) {
            override fun onConferenceListUpdated(api: SipVccsConferenceApi, msg: VccsConference.OnConferenceListUpdated): Int {
                // A missing payload ends the Single with DETAILS_EVENT_MISSING before any id is
                // checked.
                if (!msg.hasConferenceListUpdatedEvent()) {
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, DETAILS_EVENT_MISSING))
                    return 0
                }
                // The identity converter returns the matching details unchanged; when withDetails
                // gives null nothing is emitted and the listener stays registered for the next
                // update.
                withDetails(conferenceId, msg) { it }?.let { emitter?.onSuccess(EventHolder(accountId, conferenceId, it)) }
                return 0
            }
        }
        val detailsApiCall: (SipVccsConferenceApi) -> Int = { it.queryConferenceDetails(accountId, conferenceId) }
        return createSingle(detailsSingleListener, detailsApiCall)
    }

    /**
     * Subscribes the account to a bridge. Success and failure arrive through separate callbacks,
     * so this listener overrides both.
     */
    override fun subscribe(request: SubscriptionRequest): Single<EventHolder<VccsConference.SubscribeEvent>> {
        val subscribeSingleListener = object : ConferenceListenerSingle<EventHolder<VccsConference.SubscribeEvent>>(request.accountId, -2147483647) {
            override fun onSubscribe(api: SipVccsConferenceApi, msg: VccsConference.OnSubscribe): Int {
                if (msg.hasSubscribeEvent())
                    emitter?.onSuccess(EventHolder(accountId, conferenceId, msg.subscribeEvent))
                else
                    emitter?.onError(CollabConferenceException(request.accountId, conferenceId, SUBSCRIBE_EVENT_MISSING))
                return 0
            }

            // The failure message is handed to reactToSingleError together with
            // subscribeFailureHandler rather than being turned into an error in this callback.
            override fun onSubscribeFailure(api: SipVccsConferenceApi, msg: VccsConference.OnSubscribeFailure): Int {
                reactToSingleError(msg, subscribeFailureHandler)
                return 0
            }
        }
        // The bridge number and PIN from the request are what the SDK subscribes with. The
        // listener's ids only label errors.
        val subscribeApiCall: (SipVccsConferenceApi) -> Int = { it.subscribe(request.accountId, request.bridgeNumber, request.pinCode) }
        return createSingle(subscribeSingleListener, subscribeApiCall)
    }

    /**
     * Unsubscribes the account from the bridge number; completion needs only the presence of the
     * unsubscribe payload, and its content is not inspected.
     */
    override fun unsubscribe(accountId: Int, bridgeNumber: String): Completable {
        val unsubscribeCompletableListener = object : ConferenceListenerCompletable(accountId, -2147483647) {
            override fun onUnsubscribe(api: SipVccsConferenceApi, msg: VccsConference.OnUnsubscribe): Int {
                if (msg.hasUnsubscribeEvent())
                    emitter?.onComplete()
                else
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, UNSUBSCRIBE_EVENT_MISSING))
                return 0
            }
        }
        val unsubscribeApiCall: (SipVccsConferenceApi) -> Int = { it.unsubscribe(accountId, bridgeNumber) }
        return createCompletable(unsubscribeCompletableListener, unsubscribeApiCall)
    }

    /**
     * Sets the participant lock and completes only after a list update shows this conference with
     * participantLock equal to lock. Example: with lock true, an update reporting false leaves the
     * Completable waiting, and a later update reporting true completes it.
     */
    override fun setParticipantsLock(accountId: Int, conferenceId: Int, lock: Boolean): Completable {
        val participantsLockCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onConferenceListUpdated(api: SipVccsConferenceApi, msg: VccsConference.OnConferenceListUpdated): Int {
                when {
                    !msg.hasConferenceListUpdatedEvent() ->
                        emitter?.onError(CollabConferenceException(accountId, conferenceId, PARTICIPANTS_LOCK_EVENT_MISSING))
                    // Comparing to true makes both a non-matching update (null) and a mismatched
                    // flag (false) fall through the when with no action, so the listener keeps
                    // listening.
                    withDetails(conferenceId, msg) { it.participantLock == lock } == true -> emitter?.onComplete()
                }
                return 0
            }
        }
        val participantsLockApiCall: (SipVccsConferenceApi) -> Int = { it.setParticipantLock(accountId, conferenceId, lock) }
        return createCompletable(participantsLockCompletableListener, participantsLockApiCall)
    }

    /**
     * Same confirm-by-list-update pattern as setParticipantsLock, checking muteLock against lock
     * instead.
     */
    override fun setMuteLock(accountId: Int, conferenceId: Int, lock: Boolean): Completable {
        val muteLockCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onConferenceListUpdated(api: SipVccsConferenceApi, msg: VccsConference.OnConferenceListUpdated): Int {
                when {
                    !msg.hasConferenceListUpdatedEvent() ->
                        emitter?.onError(CollabConferenceException(accountId, conferenceId, MUTE_LOCK_EVENT_MISSING))
                    withDetails(conferenceId, msg) { it.muteLock == lock } == true -> emitter?.onComplete()
                }
                return 0
            }
        }
        val muteLockApiCall: (SipVccsConferenceApi) -> Int = { it.setMuteLock(accountId, conferenceId, lock) }
        return createCompletable(muteLockCompletableListener, muteLockApiCall)
    }

    /**
     * Completes on the first mute-others event whose mute flag equals the requested one; an event
     * carrying the opposite flag is ignored and the Completable keeps waiting.
     */
    override fun setMuteOthers(accountId: Int, conferenceId: Int, mute: Boolean): Completable {
        val muteOthersCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onMuteOthers(api: SipVccsConferenceApi, msg: VccsConference.OnMuteOthers): Int {
                if (!msg.hasMuteOthersEvent())
                    // this.accountId and this.conferenceId read the listener's own properties,
                    // which were built from the same arguments.
                    emitter?.onError(CollabConferenceException(this.accountId, this.conferenceId, MUTE_OTHERS_EVENT_MISSING))
                else if (msg.muteOthersEvent.mute == mute)
                    emitter?.onComplete()
                return 0
            }
        }
        val muteOthersApiCall: (SipVccsConferenceApi) -> Int = { it.setMuteOthers(accountId, conferenceId, mute) }
        return createCompletable(muteOthersCompletableListener, muteOthersApiCall)
    }

    /**
     * Completes when a chime-change event reports enabled equal to chimeEnabled; a missing payload
     * fails with CHIME_CHANGE_EVENT_MISSING and a mismatched value is ignored.
     */
    override fun setChimeStatus(accountId: Int, conferenceId: Int, chimeEnabled: Boolean): Completable {
        val chimeStatusCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onChimeChange(api: SipVccsConferenceApi, msg: VccsConference.OnChimeChange): Int {
                if (!msg.hasChimeChangeEvent())
                    emitter?.onError(CollabConferenceException(this.accountId, this.conferenceId, CHIME_CHANGE_EVENT_MISSING))
                else if (msg.chimeChangeEvent.enabled == chimeEnabled)
                    emitter?.onComplete()
                return 0
            }
        }
        val chimeStatusApiCall: (SipVccsConferenceApi) -> Int = { it.setChimeStatus(accountId, conferenceId, chimeEnabled) }
        return createCompletable(chimeStatusCompletableListener, chimeStatusApiCall)
    }

    /**
     * Completes on the first network-recording event that carries a payload, whatever recording
     * state that event reports.
     */
    override fun setNetworkRecording(accountId: Int, conferenceId: Int, record: Boolean): Completable {
        val networkRecordingCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onNetworkRecording(api: SipVccsConferenceApi, msg: VccsConference.OnNetworkRecording): Int {
                if (msg.hasNetworkRecordingEvent())
                    emitter?.onComplete()
                else
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, NETWORK_RECORDING_EVENT_MISSING))
                return 0
            }
        }
        val networkRecordingApiCall: (SipVccsConferenceApi) -> Int = { it.setNetworkRecording(accountId, conferenceId, record) }
        return createCompletable(networkRecordingCompletableListener, networkRecordingApiCall)
    }

    /**
     * Completes once an assign-video-floor event names participantId; events for other
     * participants leave it waiting.
     */
    override fun setVideoFloorParticipant(accountId: Int, conferenceId: Int, participantId: Int): Completable {
        val videoFloorCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onAssignVideoFloor(api: SipVccsConferenceApi, msg: VccsConference.OnAssignVideoFloor): Int {
                if (!msg.hasAssignVideoFloorEvent())
                    emitter?.onError(CollabConferenceException(this.accountId, this.conferenceId, ASSIGN_VIDEO_FLOOR_EVENT_MISSING))
                else if (msg.assignVideoFloorEvent.participantId == participantId)
                    emitter?.onComplete()
                return 0
            }
        }
        val videoFloorApiCall: (SipVccsConferenceApi) -> Int = { it.setVideoFloorParticipant(accountId, conferenceId, participantId) }
        return createCompletable(videoFloorCompletableListener, videoFloorApiCall)
    }

    /**
     * Confirms a layout change by waiting for a list update in which the conference's videoLayout
     * equals layout, as setParticipantsLock does for its flag.
     */
    override fun setVideoLayout(accountId: Int, conferenceId: Int, layout: VccsConference.VideoLayout): Completable {
        val videoLayoutCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onConferenceListUpdated(api: SipVccsConferenceApi, msg: VccsConference.OnConferenceListUpdated): Int {
                when {
                    !msg.hasConferenceListUpdatedEvent() ->
                        emitter?.onError(CollabConferenceException(accountId, conferenceId, VIDEO_LAYOUT_EVENT_MISSING))
                    withDetails(conferenceId, msg) { it.videoLayout == layout } == true -> emitter?.onComplete()
                }
                return 0
            }
        }
        val videoLayoutApiCall: (SipVccsConferenceApi) -> Int = { it.setVideoLayout(accountId, conferenceId, layout) }
        return createCompletable(videoLayoutCompletableListener, videoLayoutApiCall)
    }

    /**
     * Completes when a kick event names participantId; kick events for anyone else are ignored.
     */
    override fun kickParticipant(accountId: Int, conferenceId: Int, participantId: Int): Completable {
        val kickParticipantCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onParticipantKick(api: SipVccsConferenceApi, msg: VccsConference.OnParticipantKick): Int {
                if (!msg.hasParticipantKickEvent())
                    emitter?.onError(CollabConferenceException(this.accountId, this.conferenceId, PARTICIPANT_KICK_EVENT_MISSING))
                else if (msg.participantKickEvent.participantId == participantId)
                    emitter?.onComplete()
                return 0
            }
        }
        val kickParticipantApiCall: (SipVccsConferenceApi) -> Int = { it.kickParticipant(accountId, conferenceId, participantId) }
        return createCompletable(kickParticipantCompletableListener, kickParticipantApiCall)
    }

    /**
     * Both the participant id and the mute flag must match. Example: asking to mute participant 4
     * ignores an event for participant 4 with mute false and one for participant 6 with mute true,
     * and completes on participant 4 with mute true.
     */
    override fun muteParticipant(accountId: Int, conferenceId: Int, participantId: Int, mute: Boolean): Completable {
        val muteParticipantCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onParticipantMute(api: SipVccsConferenceApi, msg: VccsConference.OnParticipantMute): Int {
                if (!msg.hasParticipantMuteEvent())
                    emitter?.onError(CollabConferenceException(this.accountId, this.conferenceId, PARTICIPANT_MUTE_EVENT_MISSING))
                else if (msg.participantMuteEvent.participantId == participantId && msg.participantMuteEvent.mute == mute)
                    emitter?.onComplete()
                return 0
            }
        }
        val muteParticipantApiCall: (SipVccsConferenceApi) -> Int = { it.muteParticipant(accountId, conferenceId, participantId, mute) }
        return createCompletable(muteParticipantCompletableListener, muteParticipantApiCall)
    }

    /**
     * Same two-field match as muteParticipant, here comparing the event's recording flag with
     * record.
     */
    override fun setParticipantRecording(accountId: Int, conferenceId: Int, participantId: Int, record: Boolean): Completable {
        val participantRecordingCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onParticipantRecording(api: SipVccsConferenceApi, msg: VccsConference.OnParticipantRecording): Int {
                if (!msg.hasParticipantRecordingEvent())
                    emitter?.onError(CollabConferenceException(this.accountId, this.conferenceId, PARTICIPANT_REC_EVENT_MISSING))
                else if (msg.participantRecordingEvent.participantId == participantId && msg.participantRecordingEvent.recording == record)
                    emitter?.onComplete()
                return 0
            }
        }
        val participantRecordingApiCall: (SipVccsConferenceApi) -> Int = { it.setParticipantRecording(accountId, conferenceId, participantId, record) }
        return createCompletable(participantRecordingCompletableListener, participantRecordingApiCall)
    }

    /**
     * Requests XMPP account details for the conference, passing guestMode through to the SDK; the
     * first callback succeeds if the payload is present and fails with XMPP_INFO_EVENT_MISSING
     * otherwise.
     */
    override fun getXmppAccountInfo(accountId: Int, conferenceId: Int, guestMode: Boolean): Single<EventHolder<VccsConference.XMPPAccountInfoEvent>> {
        val xmppAccountInfoSingleListener = object : ConferenceListenerSingle<EventHolder<VccsConference.XMPPAccountInfoEvent>>(accountId, conferenceId) {
            override fun onXMPPAccountInfo(api: SipVccsConferenceApi, msg: VccsConference.OnXMPPAccountInfo): Int {
                if (msg.hasXmppAccountInfoEvent())
                    emitter?.onSuccess(EventHolder(accountId, conferenceId, msg.getXmppAccountInfoEvent()))
                else
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, XMPP_INFO_EVENT_MISSING))
                return 0
            }
        }
        val xmppAccountInfoApiCall: (SipVccsConferenceApi) -> Int = { it.getXmppAccountInfo(accountId, conferenceId, guestMode) }
        return createSingle(xmppAccountInfoSingleListener, xmppAccountInfoApiCall)
    }

    /**
     * The whole invite message is emitted as received with no payload check, so the first invite
     * callback always ends the Single with success.
     */
    override fun getConferenceInvite(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.OnQueryConferenceInvite>> {
        val inviteSingleListener = object : ConferenceListenerSingle<EventHolder<VccsConference.OnQueryConferenceInvite>>(accountId, conferenceId) {
            override fun onQueryConferenceInvite(api: SipVccsConferenceApi, msg: VccsConference.OnQueryConferenceInvite): Int {
                emitter?.onSuccess(EventHolder(accountId, conferenceId, msg))
                return 0
            }
        }
        val inviteApiCall: (SipVccsConferenceApi) -> Int = { it.queryConferenceInvite(accountId, conferenceId) }
        return createSingle(inviteSingleListener, inviteApiCall)
    }

    /**
     * Succeeds only with a presenter callback whose participantId matches; callbacks for other
     * participants are skipped, and no path in this callback ends the Single with an error.
     */
    override fun setScreenSharePresenter(accountId: Int, conferenceId: Int, participantId: Int): Single<EventHolder<VccsConference.OnSetScreenSharePresenter>> {
        val screenSharePresenterSingleListener = object : ConferenceListenerSingle<EventHolder<VccsConference.OnSetScreenSharePresenter>>(accountId, conferenceId) {
            override fun onSetScreenSharePresenter(api: SipVccsConferenceApi, msg: VccsConference.OnSetScreenSharePresenter): Int {
                if (msg.participantId == participantId)
                    emitter?.onSuccess(EventHolder(accountId, conferenceId, msg))
                return 0
            }
        }
        val screenSharePresenterApiCall: (SipVccsConferenceApi) -> Int = { it.setScreenSharePresenter(accountId, conferenceId, participantId) }
        return createSingle(screenSharePresenterSingleListener, screenSharePresenterApiCall)
    }

    /**
     * Reads the conference configuration; the first config callback settles the Single, with
     * FETCH_CONFIG_EVENT_MISSING when the payload is absent.
     */
    override fun getConferenceConfig(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.ConferenceConfigEvent>> {
        val configSingleListener = object : ConferenceListenerSingle<EventHolder<VccsConference.ConferenceConfigEvent>>(accountId, conferenceId) {
            override fun onConferenceConfig(api: SipVccsConferenceApi, msg: VccsConference.OnConferenceConfig): Int {
                if (msg.hasConferenceConfigEvent())
                    emitter?.onSuccess(EventHolder(accountId, conferenceId, msg.conferenceConfigEvent))
                else
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, FETCH_CONFIG_EVENT_MISSING))
                return 0
            }
        }
        val configApiCall: (SipVccsConferenceApi) -> Int = { it.queryConferenceConfig(accountId, conferenceId) }
        return createSingle(configSingleListener, configApiCall)
    }

    /**
     * values and flags go straight to the SDK; completion needs only a set-config event whose
     * payload is present, and that payload's contents are not compared with what was sent.
     */
    override fun setConferenceConfig(accountId: Int, conferenceId: Int, values: ConferenceConfigValues, flags: ConferenceConfigFlags): Completable {
        val setConfigCompletableListener = object : ConferenceListenerCompletable(accountId, conferenceId) {
            override fun onSetConferenceConfig(api: SipVccsConferenceApi, msg: VccsConference.OnSetConferenceConfig): Int {
                if (msg.hasSetConferenceConfigEvent())
                    emitter?.onComplete()
                else
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, SET_CONFIG_EVENT_MISSING))
                return 0
            }
        }
        val setConfigApiCall: (SipVccsConferenceApi) -> Int = { it.setConferenceConfig(accountId, conferenceId, values, flags) }
        return createCompletable(setConfigCompletableListener, setConfigApiCall)
    }

    /**
     * Emits each participant-list update as a list of statuses for as long as the subscription
     * lasts; a single update without its payload ends the stream with
     * PARTICIPANT_CHANGE_EVENT_MISSING.
     */
    override fun observeParticipantChanges(accountId: Int, conferenceId: Int): Observable<EventHolder<List<VccsConference.ParticipantStatus>>> {
        val participantChangesObservableListener = object : ConferenceListenerObservable<EventHolder<List<VccsConference.ParticipantStatus>>>(accountId, conferenceId) {
            override fun onParticipantListUpdated(api: SipVccsConferenceApi, msg: VccsConference.OnParticipantListUpdated): Int {
                if (msg.hasParticipantListUpdatedEvent())
                    // The payload holds its own list under the same name, so that field is read
                    // twice before each entry is mapped to its participantStatus.
                    emitter?.onNext(EventHolder(accountId, conferenceId, msg.participantListUpdatedEvent.participantListUpdatedEvent.map { it.participantStatus }))
                else
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, PARTICIPANT_CHANGE_EVENT_MISSING))
                return 0
            }
        }
        // Nothing to request, the changes arrive on their own
        return createObservable(participantChangesObservableListener) { 0 }
    }

    /**
     * Emits each screen share config change until disposed; a change without its payload ends the
     * stream with SCREENSHARE_CHANGE_EVENT_MISSING.
     */
    override fun observeScreenShareChanges(accountId: Int, conferenceId: Int): Observable<EventHolder<VccsConference.ScreenShareConfigEvent>> {
        val screenShareChangesObservableListener = object : ConferenceListenerObservable<EventHolder<VccsConference.ScreenShareConfigEvent>>(accountId, conferenceId) {
            override fun onScreenShareConfigChanged(api: SipVccsConferenceApi, msg: VccsConference.OnScreenShareConfigChanged): Int {
                if (msg.hasScreenShareConfigEvent())
                    emitter?.onNext(EventHolder(accountId, conferenceId, msg.screenShareConfigEvent))
                else
                    emitter?.onError(CollabConferenceException(accountId, conferenceId, SCREENSHARE_CHANGE_EVENT_MISSING))
                return 0
            }
        }
        // Nothing to request, the changes arrive on their own
        return createObservable(screenShareChangesObservableListener) { 0 }
    }

    /**
     * Forwards every voice activity message unchanged; the callback itself never ends the stream,
     * so it runs until the subscriber disposes.
     */
    override fun observeVoiceActivityChanges(accountId: Int, conferenceId: Int): Observable<EventHolder<VccsConference.OnVoiceActivityChanged>> {
        val voiceActivityChangesObservableListener = object : ConferenceListenerObservable<EventHolder<VccsConference.OnVoiceActivityChanged>>(accountId, conferenceId) {
            override fun onVoiceActivityChanged(api: SipVccsConferenceApi, msg: VccsConference.OnVoiceActivityChanged): Int {
                emitter?.onNext(EventHolder(accountId, conferenceId, msg))
                return 0
            }
        }
        // Nothing to request, the changes arrive on their own
        return createObservable(voiceActivityChangesObservableListener) { 0 }
    }

    /**
     * Messages carried by CollabConferenceException; internal visibility lets code in the same
     * module compare against them.
     */
    internal companion object {
        private const val TAG: String = "SipVccsConferenceApiImpl"
        /**
         * Used when the class was constructed with a null SDK reference.
         */
        const val ERROR_API_MISSING: String = "SDK module not available"
        /**
         * Used when an SDK request returns a non-zero code.
         */
        const val ERROR_ACTION_FAILED: String = "Conference action failed"
        const val EVENT_MISSING: String = "event is missing"
        const val CONNECTION_EVENT_MISSING: String = "Conference connection event is missing"
        const val LIST_EVENT_MISSING: String = "Query list event is missing"
        const val DETAILS_EVENT_MISSING: String = "Query conference details event is missing"
        const val SUBSCRIBE_EVENT_MISSING: String = "Subscription event is missing"
        const val UNSUBSCRIBE_EVENT_MISSING: String = "Unsubscription event is missing"
        const val PARTICIPANTS_LOCK_EVENT_MISSING: String = "Participants lock event is missing"
        const val MUTE_LOCK_EVENT_MISSING: String = "Mute lock event is missing"
        const val MUTE_OTHERS_EVENT_MISSING: String = "Mute others event is missing"
        const val CHIME_CHANGE_EVENT_MISSING: String = "Chime change event is missing"
        const val NETWORK_RECORDING_EVENT_MISSING: String = "Network recording event is missing"
        const val ASSIGN_VIDEO_FLOOR_EVENT_MISSING: String = "Video floor assignment event is missing"
        const val VIDEO_LAYOUT_EVENT_MISSING: String = "Video layout change event is missing"
        const val PARTICIPANT_KICK_EVENT_MISSING: String = "Participant kick event is missing"
        const val PARTICIPANT_MUTE_EVENT_MISSING: String = "Participant mute event is missing"
        const val PARTICIPANT_REC_EVENT_MISSING: String = "Participant recording event is missing"
        const val XMPP_INFO_EVENT_MISSING: String = "XMPP account info event is missing"
        const val INVITE_EVENT_MISSING: String = "Conference invite event is missing"
        const val FETCH_CONFIG_EVENT_MISSING: String = "Fetch conference config event is missing"
        const val SET_CONFIG_EVENT_MISSING: String = "Set conference config event is missing"
        const val SCREENSHARE_CHANGE_EVENT_MISSING: String = "Screenshare config event is missing"
        const val SCREENSHARE_PRESENTER_EVENT_MISSING: String = "Screenshare presenter event is missing"
        const val PARTICIPANT_CHANGE_EVENT_MISSING: String = "Participant list change event is missing"
        const val VOICE_ACTIVITY_CHANGE_EVENT_MISSING: String = "Voice activity event is missing"
    }
}
