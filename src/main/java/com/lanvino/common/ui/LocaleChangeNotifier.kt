/*
 * Broadcasts a locale change, with no payload, to registered IObserver listeners and then to Rx
 * subscribers.
 */
package com.lanvino.common.ui

import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object LocaleChangeNotifier {

    interface IObserver {
        fun accept()
    }

    private val mObservers = SyncObservableDelegate<IObserver>()
    private val mSubject: PublishSubject<Any> = PublishSubject.create()

    fun notifyLocaleChanged() {
        mObservers.notifyObservers(INotificationAction<IObserver> { it.accept() })
        // A fresh Any serves only as a signal carrying no data; being a PublishSubject, it replays
        // nothing to later subscribers.
        mSubject.onNext(Any())
    }

    val observable: SyncObservableDelegate<IObserver>
        get() = mObservers

    val rxObservable: Observable<Any>
        get() = mSubject
}
