/*
 * Streams per-conversation typing state: each setIsComposing call emits its Event at once, and a
 * true value also arms a 20-second timer that emits a false Event unless a later call for the same
 * conversation arrives first. Holders keyed by conversation id keep one timer each and stay in the
 * map once created.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * Encapsulates logic of delayed is_composing flag streaming.
 */
class IsComposingSource {
    data class Event(val conversationId: Long, val isComposing: Boolean)

    companion object {
        const val TAG = "IsComposingSource"
    }

    private val holders = LinkedHashMap<Long, Holder>()
    private val subject = PublishSubject.create<Event>()
    val observable: Observable<Event> = subject

    fun setIsComposing(conversationId: Long, isComposing: Boolean) {
        var holder: Holder? = holders[conversationId]
        if (holder == null) {
            holder = Holder()
            holders[conversationId] = holder
        }
        holder.setIsComposing(conversationId, isComposing)
        subject.onNext(Event(conversationId, isComposing))
    }

    inner class Holder {
        private var delayedTypingDisposable: Disposable? = null

        fun setIsComposing(conversationId: Long, isComposing: Boolean) {
            // Cancelling first means only the newest call counts: true at 0s and true again at 15s
            // gives a false Event at 35s, and false at 10s emits no timed false at all.
            delayedTypingDisposable?.dispose()

            if (isComposing) {
                // Clear the flag if no further update arrives within 20 seconds
                delayedTypingDisposable =
                    Observable.timer(20, TimeUnit.SECONDS, Schedulers.computation()).subscribe({
                        Log.i(TAG, "Missing notification from other party, resetting composing flag.")
                        subject.onNext(Event(conversationId, false))
                    }, { })
            }
        }
    }
}
