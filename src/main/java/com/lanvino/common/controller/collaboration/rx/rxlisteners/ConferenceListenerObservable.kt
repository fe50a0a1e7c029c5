/*
 * Base for the SDK conference listeners that feed an RxJava Observable: subclasses override the
 * adapter's callbacks and pass each event, with a converter, to reactToObservableEvent. The
 * emitter is set from outside. Both the emitter and the emit method are synchronized on the
 * listener, so an event and a change of emitter never interleave.
 */
package com.lanvino.common.controller.collaboration.rx.rxlisteners

import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException
import com.rendator.sdk.handler.SipVccsConferenceHandler
import io.reactivex.ObservableEmitter

/*
    Wrapper for ObservableEmitter, listens to conference events and calls onNext() for each matching one.
 */
open class ConferenceListenerObservable<E>(open val accountId: Int, open val conferenceId: Int) : SipVccsConferenceHandler.SipVccsConferenceAdapter()
{
    /** Null until set; the overriding listeners emit nothing before then. */
    @get:Synchronized
    @set:Synchronized
    @Volatile
    var emitter: ObservableEmitter<E>? = null

    /**
     * Emits the converted event; a missing event ends the stream with missingMessage, a failed
     * conversion with ERROR_EVENT_CONVERSION_FAILED. Nothing happens before the emitter is set or
     * after it is disposed.
     */
    @Synchronized fun <T> reactToObservableEvent(event: T?, missingMessage: String, eventConverter: (T) -> E?)
    {
        emitter?.let { emitter ->
            if (emitter.isDisposed) {
                return
            }
            if (event != null) {
                // tryOnError, unlike onError, only returns false once the stream has already
                // ended, so a late failure is not routed to RxJavaPlugins.
                eventConverter.invoke(event)?.let { emitter.onNext(it) }
                        ?: emitter.tryOnError(CollabConferenceException(accountId, conferenceId, ERROR_EVENT_CONVERSION_FAILED))
            } else {
                emitter.tryOnError(CollabConferenceException(accountId, conferenceId, missingMessage))
            }
        }
    }

    private companion object {
        const val ERROR_EVENT_CONVERSION_FAILED = "Event conversion failed"
    }
}
