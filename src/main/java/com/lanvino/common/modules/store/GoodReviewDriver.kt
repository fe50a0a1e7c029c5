/*
 * Counts launches in a private SharedPreferences file and signals a pending rating prompt through
 * a BehaviorSubject, which starts empty. initialize increments the stored count on each start and
 * emits Unit once the count reaches the threshold. handleUserAction overwrites the pending value
 * with a private marker that the public stream filters out, then either resets the count or sets a
 * flag that stops all counting.
 */
package com.lanvino.common.modules.store

import android.content.Context
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * Decides when to ask the user to rate the app: once it has been started LAUNCHES_BEFORE_PROMPT
 * times, and again that many starts after the user asked to be reminded. Any other answer ends
 * the asking for good. The counts live in the app's own preferences.
 */
class GoodReviewDriver {

    enum class UserAction {
        NotEnjoying,
        DoesNotWantToRate,
        Rated,
        WantsToBeReminded
    }

    companion object {
        private const val TAG = "GoodReviewDriver"
        private const val PREFS = "good_review"
        private const val KEY_LAUNCHES = "launches"
        private const val KEY_DONE = "done"
        const val LAUNCHES_BEFORE_PROMPT = 10
        /**
         * Marker pushed into the subject to clear a pending prompt. The BehaviorSubject replays
         * its last value, and the filter compares by identity, so only this object is hidden.
         */
        private val NO_PROMPT = Any()
    }

    private val prefs by lazy { BriaGraph.application.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    private val showAppRatingDialog = BehaviorSubject.create<Any>()

    /**
     * Emits when the rating dialog should be shown; a late subscriber still gets a pending prompt.
     * It is delivered on a later turn of the main thread, not during the subscribe call: the main
     * screen's presenter subscribes in onCreate, and its screen takes events from onStart on.
     */
    fun getShowAppRatingDialogObservable(): Observable<Any> = showAppRatingDialog.filter { it !== NO_PROMPT }.observeOn(AndroidSchedulers.mainThread())

    /**
     * Counts this start of the app and asks for the prompt when enough starts have passed.
     */
    fun initialize() {
        if (prefs.getBoolean(KEY_DONE, false)) {
            return
        }
        // For example, a stored 9 becomes 10, which meets LAUNCHES_BEFORE_PROMPT. Every later
        // start emits again until the user answers.
        val launches = prefs.getInt(KEY_LAUNCHES, 0) + 1
        prefs.edit().putInt(KEY_LAUNCHES, launches).apply()
        if (launches >= LAUNCHES_BEFORE_PROMPT) {
            Log.i(TAG, "Prompting for a review after $launches launches")
            showAppRatingDialog.onNext(Unit)
        }
    }

    fun handleUserAction(action: UserAction) {
        Log.i(TAG, "User action: $action")
        showAppRatingDialog.onNext(NO_PROMPT)
        when (action) {
            // Restarting at 0 brings the prompt back after another LAUNCHES_BEFORE_PROMPT starts.
            UserAction.WantsToBeReminded -> prefs.edit().putInt(KEY_LAUNCHES, 0).apply()
            UserAction.NotEnjoying,
            UserAction.DoesNotWantToRate,
            UserAction.Rated -> prefs.edit().putBoolean(KEY_DONE, true).apply()
        }
    }
}
