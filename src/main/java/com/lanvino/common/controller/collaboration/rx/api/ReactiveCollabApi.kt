package com.lanvino.common.controller.collaboration.rx.api

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Requests about the user's own conference, each made over a collaboration account of its own
 * that is disconnected again once the answer is in.
 */
interface ReactiveCollabApi {
    fun getInviteUrl(): Single<ReactiveCollabApiImpl.ConferenceInvite>
    fun getConferenceConfig(): Single<ConferenceConfig>
    fun setConferenceConfig(config: ConferenceConfig): Completable
    fun disconnectAll()
}
