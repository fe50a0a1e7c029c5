/*
 * Routes XMPP roster events from one source to the parties that listen for them, using two
 * channels. Presence, update, subscription-request and full-roster-state events become
 * INotificationAction objects handed to a SyncObservableDelegate, and each action calls the
 * matching IObserver method with the account, the SDK handles and the event. Roster errors skip
 * the observers and go out through an RxJava PublishSubject instead. Listeners register through
 * observable or subscribe to xmppRosterErrorEventObservable.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.rendator.sdk.pb.Xmpproster
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class XmppRosterEventAggregator {

    /**
     * Error payload carrying only the account and the error text; the SDK handles are not
     * included.
     */
    data class RosterError(
            val accountIdentifier: String,
            val errorText: String
    )

    interface IObserver {
        fun onRosterState(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<Xmpproster.RosterItem>)
        fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent)
        fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, evt: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent)
        fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent)
    }

    /**
     * Holds the registered IObserver instances; every on* method except the error one passes its
     * action to it.
     */
    private val mObservable = SyncObservableDelegate<IObserver>()
    /**
     * A PublishSubject does not replay, so subscribers only get errors emitted after they
     * subscribe.
     */
    private val mXmppRosterErrorEventSubject: PublishSubject<RosterError> = PublishSubject.create()

    fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, msg: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
        mObservable.notifyObservers(INotificationAction<IObserver> { it.onXmppRosterUpdateEvent(accountIdentifier, sdk, msg) })
    }

    fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, msg: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
        mObservable.notifyObservers(INotificationAction<IObserver> { it.onXmppRosterSubscriptionRequestEvent(accountIdentifier, sdk, msg) })
    }

    fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, msg: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent) {
        mObservable.notifyObservers(INotificationAction<IObserver> { it.onXmppRosterPresenceEvent(accountIdentifier, sdk, msg) })
    }

    fun onRosterState(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<Xmpproster.RosterItem>) {
        // Uses the named RosterStateAction class rather than a lambda; observers are called with
        // the same arguments either way.
        mObservable.notifyObservers(RosterStateAction(accountIdentifier, sdk, rosterItems))
    }

    fun onXmppRosterErrorEvent(accountIdentifier: String, msg: Xmpproster.XmppRosterEvents.XmppRosterErrorEvent) {
        // Only msg.errorText is copied into RosterError; the rest of the event is dropped.
        mXmppRosterErrorEventSubject.onNext(RosterError(accountIdentifier, msg.errorText))
    }

    /**
     * Exposed as IObservable so callers can register observers but cannot call notifyObservers.
     */
    val observable: IObservable<IObserver>
        get() = mObservable

    /**
     * Typed as Observable so callers cannot push values into the subject.
     */
    val xmppRosterErrorEventObservable: Observable<RosterError>
        get() = mXmppRosterErrorEventSubject
}
