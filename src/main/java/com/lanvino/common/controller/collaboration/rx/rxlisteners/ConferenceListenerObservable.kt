package com.lanvino.common.controller.collaboration.rx.rxlisteners

import com.rendator.sdk.handler.SipVccsConferenceHandler
import io.reactivex.ObservableEmitter

/*
    Wrapper for ObservableEmitter, listens to conference events and calls onNext() for each matching one.
 */
open class ConferenceListenerObservable<E>(val accountId: Int, val conferenceId: Int) : SipVccsConferenceHandler.SipVccsConferenceAdapter()
{
    /** Null until set; the overriding listeners emit nothing before then. */
    @get:Synchronized
    @set:Synchronized
    @Volatile
    var emitter: ObservableEmitter<E>? = null
}
