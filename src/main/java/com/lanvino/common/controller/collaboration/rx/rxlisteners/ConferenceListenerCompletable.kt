package com.lanvino.common.controller.collaboration.rx.rxlisteners

import android.util.Log
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException
import com.rendator.sdk.handler.SipVccsConferenceHandler
import io.reactivex.CompletableEmitter

/*
    Wrapper for CompletableEmitter, listens to all conference events and calls onComplete() or onError() (depending on event type).
 */
open class ConferenceListenerCompletable(open val accountId: Int, open val conferenceId: Int) : SipVccsConferenceHandler.SipVccsConferenceAdapter()
{
    /**
     * The emitter stays null until it is set, and every react method does nothing while it is
     * null. The accessors share the instance lock with the react methods, so swapping the emitter
     * cannot interleave with an emission.
     */
    @get:Synchronized
    @set:Synchronized
    @Volatile
    var emitter: CompletableEmitter? = null

    /**
     *   If matching event is received, the event consumer is called if given, onComplete() is called and stream is completed.
     *   Put everything in a Synchronized block so it couldn't be called along reactToCompletableError().
     */
    @Synchronized fun <T> reactToCompletableSuccess(event: T?, missingMessage: String, eventConsumer: ((T) -> Unit)? = null)
    {
        emitter?.let { emitter ->

            // This is useless to perform any action as the observer is no longer listening.
            if (emitter.isDisposed) {
                // A disposed emitter takes no further action. The event consumer is not run and no
                // error is built.
                return
            }

            if (event != null) {
                try {
                    // The consumer runs before onComplete, so a throw here turns the result into
                    // an error instead of a completion.
                    eventConsumer?.invoke(event)
                }
                // Error happening while consuming the event.
                catch (exception: Exception) {
                    val collabException = CollabConferenceException(accountId, conferenceId, exception)
                    onErrorSafe(emitter, collabException)
                    return
                }
                // Success.
                emitter.onComplete()
            }
            // Error happening with the event passed.
            else {
                // A null event is treated as a failure and reported with the caller's
                // missingMessage.
                val collabException = CollabConferenceException(accountId, conferenceId, missingMessage)
                onErrorSafe(emitter, collabException)
            }
        }
    }

    // If specific error event is the one we're looking for in this setup, onError() is called and stream is terminated.
    @Synchronized fun <T> reactToCompletableError(error: T?, lazyMessage: (T) -> String)
    {
        emitter?.let { emitter ->

            // This is useless to perform any action as the observer is no longer listening.
            if (emitter.isDisposed) {
                return
            }

            if (error != null) {
                // lazyMessage is only invoked when an error object is present. A null error falls
                // back to ERROR_EVENT_MISSING.
                val conferenceException = CollabConferenceException(accountId, conferenceId, lazyMessage.invoke(error))
                onErrorSafe(emitter, conferenceException)
            } else {
                val conferenceException = CollabConferenceException(accountId, conferenceId, ERROR_EVENT_MISSING)
                onErrorSafe(emitter, conferenceException)
            }
        }
    }

    @Synchronized private fun onErrorSafe(emitter: CompletableEmitter, exception: Exception) {
        try {
            // tryOnError returns false instead of throwing when the emitter is already terminated
            // or disposed, so a late error after completion is only logged.
            val delivered = emitter.tryOnError(exception)
            if (!delivered) {
                Log.d(TAG, "Failed to deliver: $exception")
            }
        } catch (t: Throwable) {
            // Any throwable raised while emitting is swallowed here, so callers of the react
            // methods never see it.
            println("${emitter::class.java.simpleName} | Error while emitting exception: $exception")
        }
    }

    private companion object {
        const val ERROR_EVENT_MISSING = "Missing event: Error"

        var TAG = "ConfListenerCompletable"
            private set
    }
}
