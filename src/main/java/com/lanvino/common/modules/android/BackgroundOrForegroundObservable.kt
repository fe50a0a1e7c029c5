/*
 * Tracks whether the app is in the foreground or background, and passes each change to Rx
 * subscribers and to analytics. notify ignores a state equal to the stored one. Otherwise it emits
 * the new state, stores it and reports it to analytics.
 */
package com.lanvino.common.modules.android

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

object BackgroundOrForegroundObservable {
    private const val TAG: String = "BackgroundOrForegroundObservable"
    /**
     * The stored state starts as Background, so a first notify with Background emits nothing.
     */
    private var mCurrentState = BackgroundOrForegroundState.Background
    private val mObservable: PublishSubject<BackgroundOrForegroundState> = PublishSubject.create()

    /**
     * Each read builds a new chain. A state is delivered only after one second with no newer one,
     * so a quick foreground-to-background flip yields just the last state. New subscribers get
     * nothing until the next change, so they should read getCurrentState first.
     */
    val observable: Observable<BackgroundOrForegroundState>
        get() = mObservable
            .debounce(1, TimeUnit.SECONDS)
            .distinctUntilChanged()

    fun notify(currentState: BackgroundOrForegroundState) {
        Log.i(TAG, "App is in: $mCurrentState, new state: $currentState")

        if (mCurrentState != currentState) {
            mObservable.onNext(currentState)
            mCurrentState = currentState
            notifyAnalytics(mCurrentState)
        }
    }

    fun getCurrentState() = mCurrentState


    private fun notifyAnalytics(state: BackgroundOrForegroundState) {
        when (state) {
            BackgroundOrForegroundState.Foreground -> {
                Analytics.send("app_open")
                BIAnalytics.get().reportAppState(0)
            }
            BackgroundOrForegroundState.Background -> {
                Analytics.send("app_close")
                BIAnalytics.get().reportAppState(1)
            }
            else -> {}
        }
    }
}
