/*
 * Fans each configuration change out to two audiences: registered IObserver listeners first, then
 * subscribers of the Rx stream.
 */
package com.lanvino.common.ui

import android.content.res.Configuration
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object ConfigurationChangeNotifier {

    interface IObserver {
        fun accept(newConfig: Configuration)
    }

    private val mObservers = SyncObservableDelegate<IObserver>()
    private val mSubject: PublishSubject<Configuration> = PublishSubject.create()

    fun notify(newConfig: Configuration) {
        mObservers.notifyObservers(INotificationAction<IObserver> { it.accept(newConfig) })
        // Listeners run before the subject emits; PublishSubject keeps nothing, so a subscriber
        // joining later misses earlier configurations.
        mSubject.onNext(newConfig)
    }

    val observable: SyncObservableDelegate<IObserver>
        get() = mObservers

    val rxObservable: Observable<Configuration>
        get() = mSubject
}
