/*
 * Declares every conference request the Rx layer makes to the SDK. Requests that return data give
 * a Single of EventHolder, so each answer carries the account and conference ids it belongs to.
 * Commands without data give a Completable, and the observe methods give Observables that keep
 * emitting for one conference. Most calls name both the collaboration account and the conference.
 */
package com.lanvino.common.controller.collaboration.rx.api

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfigFlags
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfigValues
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.rendator.sdk.pb.VccsConference
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The SDK's conference requests as Rx streams: each finishes with the event that answers it.
 */
interface ISipVccsConferenceApi {
    /**
     * Looked up by subscription code alone, before a conference id is known.
     */
    fun getConferenceConnectionInfo(accountId: Int, subscriptionCode: String): Single<EventHolder<VccsConference.ConferenceConnectionInfoEvent>>
    fun getConferenceList(accountId: Int): Single<EventHolder<List<VccsConference.ConferenceDetails>>>
    fun getConferenceDetails(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.ConferenceDetails>>
    /**
     * The request carries its own account id, as built by
     * ConferenceEntityManager.createSubscriptionRequest.
     */
    fun subscribe(request: SubscriptionRequest): Single<EventHolder<VccsConference.SubscribeEvent>>
    /**
     * Addressed by bridge number rather than by conference id.
     */
    fun unsubscribe(accountId: Int, bridgeNumber: String): Completable
    /**
     * ConferenceFailureHandlers holds checks that throw when a conference list update does not
     * show the requested lock or layout.
     */
    fun setParticipantsLock(accountId: Int, conferenceId: Int, lock: Boolean): Completable
    fun setMuteLock(accountId: Int, conferenceId: Int, lock: Boolean): Completable
    fun setMuteOthers(accountId: Int, conferenceId: Int, mute: Boolean): Completable
    fun setChimeStatus(accountId: Int, conferenceId: Int, chimeEnabled: Boolean): Completable
    fun setNetworkRecording(accountId: Int, conferenceId: Int, record: Boolean): Completable
    fun setVideoFloorParticipant(accountId: Int, conferenceId: Int, participantId: Int): Completable
    fun setVideoLayout(accountId: Int, conferenceId: Int, layout: VccsConference.VideoLayout): Completable
    fun kickParticipant(accountId: Int, conferenceId: Int, participantId: Int): Completable
    fun muteParticipant(accountId: Int, conferenceId: Int, participantId: Int, mute: Boolean): Completable
    fun setParticipantRecording(accountId: Int, conferenceId: Int, participantId: Int, record: Boolean): Completable
    fun getXmppAccountInfo(accountId: Int, conferenceId: Int, guestMode: Boolean): Single<EventHolder<VccsConference.XMPPAccountInfoEvent>>
    fun getConferenceInvite(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.OnQueryConferenceInvite>>
    /**
     * Unlike the other setters, this one answers with the SDK's event rather than completing
     * empty.
     */
    fun setScreenSharePresenter(accountId: Int, conferenceId: Int, participantId: Int): Single<EventHolder<VccsConference.OnSetScreenSharePresenter>>
    fun getConferenceConfig(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.ConferenceConfigEvent>>
    /**
     * ConferenceConfig.convertToRequest builds both of these arguments.
     */
    fun setConferenceConfig(accountId: Int, conferenceId: Int, values: ConferenceConfigValues, flags: ConferenceConfigFlags): Completable
    /**
     * These streams emit each change for the given conference until they are disposed.
     */
    fun observeParticipantChanges(accountId: Int, conferenceId: Int): Observable<EventHolder<List<VccsConference.ParticipantStatus>>>
    fun observeScreenShareChanges(accountId: Int, conferenceId: Int): Observable<EventHolder<VccsConference.ScreenShareConfigEvent>>
    fun observeVoiceActivityChanges(accountId: Int, conferenceId: Int): Observable<EventHolder<VccsConference.OnVoiceActivityChanged>>
}
