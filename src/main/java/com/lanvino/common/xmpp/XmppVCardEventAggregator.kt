/*
 * Forwards vCard-fetched events to registered observers. A caller passes the account and event to
 * onVCardFetched. That method wraps them in an INotificationAction, and the delegate hands the
 * action to its observers. Listeners register through the read-only observable property.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.rendator.sdk.pb.Xmppvcard

class XmppVCardEventAggregator {

    interface IObserver {
        fun onVCardFetched(accountIdentifier: String, evt: Xmppvcard.XmppVCardEvents.VCardFetchedEvent)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    fun onVCardFetched(accountIdentifier: String, msg: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {
        // The event object is passed to observers as received.
        mObservable.notifyObservers(INotificationAction<IObserver> { it.onVCardFetched(accountIdentifier, msg) })
    }

    val observable: IObservable<IObserver>
        get() = mObservable
}
