/*
 * Declares requests on the user's own conference: fetching its invite URL, and reading and writing
 * its settings as a ConferenceConfig.
 */
package com.lanvino.common.controller.collaboration.rx.api;

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig;
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Requests about the user's own conference, each made over a collaboration account of its own
 * that is disconnected again once the answer is in.
 */
public interface ReactiveCollabApi {
    /**
     * The result type is nested in ReactiveCollabApiImpl, so this interface depends on that class.
     */
    Single<ReactiveCollabApiImpl.ConferenceInvite> getInviteUrl();

    Single<ConferenceConfig> getConferenceConfig();

    Completable setConferenceConfig(ConferenceConfig config);

    void disconnectAll();
}
