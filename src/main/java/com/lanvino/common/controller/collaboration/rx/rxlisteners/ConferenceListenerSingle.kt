package com.lanvino.common.controller.collaboration.rx.rxlisteners

import android.util.Log
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.rendator.sdk.handler.SipVccsConferenceHandler
import io.reactivex.SingleEmitter

/*
    Wrapper for SingleEmitter, listens to all conference events and calls onSuccess() or onError() (depending on event type).
 */
open class ConferenceListenerSingle<E>(open val accountId: Int, open val conferenceId: Int) : SipVccsConferenceHandler.SipVccsConferenceAdapter()
{
    /**
     * This is null until it is set, and the react methods ignore events until then. The
     * synchronized accessors use the same lock as the react methods.
     */
    @get:Synchronized
    @set:Synchronized
    @Volatile
    var emitter: SingleEmitter<E>? = null

    // Put everything in a synchronized block so couldn't be called along reactToSingleError()
    @Synchronized fun <T> reactToSingleSuccess(event: T?, missingMessage: String, eventConverter: (T) -> E?)
    {
        emitter?.let { emitter ->

            // This is useless to perform any action as the observer is no longer listening.
            if (emitter.isDisposed) {
                return
            }

            if (event != null) {
                // A null from the converter is not passed to onSuccess, since a Single cannot emit
                // null. It becomes an ERROR_EVENT_CONVERSION_FAILED error instead.
                eventConverter.invoke(event)?.let { convertedEvent ->
                    emitter.onSuccess(convertedEvent)
                } ?:
                    let {
                        val collabException = CollabConferenceException(accountId, conferenceId, ERROR_EVENT_CONVERSION_FAILED)
                        onErrorSafe(emitter, collabException)
                    }
            } else {
                val collabException = CollabConferenceException(accountId, conferenceId, missingMessage)
                onErrorSafe(emitter, collabException)
            }
        }
    }

    @Synchronized fun <T> reactToSingleError(error: T?, getReason: (T) -> String)
    {
        emitter?.let { emitter ->

            // This is useless to perform any action as the observer is no longer listening.
            if (emitter.isDisposed) {
                return
            }

            if (error != null) {
                // A present error object is wrapped in CollabConferenceFailure with the converted
                // reason. A missing one becomes a plain CollabConferenceException.
                val collabException = CollabConferenceFailure(accountId, conferenceId, getReason.invoke(error))
                onErrorSafe(emitter, collabException)
            } else {
                val collabException = CollabConferenceException(accountId, conferenceId, ERROR_EVENT_MISSING)
                onErrorSafe(emitter, collabException)
            }
        }
    }

    @Synchronized private fun onErrorSafe(emitter: SingleEmitter<E>, exception: Exception) {
        try {
            // When tryOnError returns false, the error was not delivered because the stream had
            // already ended. In that case it is only logged.
            val delivered = emitter.tryOnError(exception)
            if (!delivered) {
                Log.d(TAG, "Failed to deliver: $exception")
            }
        } catch (t: Throwable) {
            println("${emitter::class.java.simpleName} | Error while emitting exception: $exception, $t")
        }
    }

    private companion object {
        const val ERROR_EVENT_MISSING = "Missing event: Error"
        const val ERROR_EVENT_CONVERSION_FAILED = "Event conversion failed"

        var TAG = "ConfListenerSingle"
            private set
    }
}
