/*
 * Wraps a roster snapshot as a notification action, so the aggregator can hand it to each
 * observer's onRosterState.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.INotificationAction
import com.rendator.sdk.pb.Xmpproster

internal class RosterStateAction(
        private val accountIdentifier: String,
        private val sdk: XmppSdk,
        private val rosterItems: List<Xmpproster.RosterItem>
) : INotificationAction<XmppRosterEventAggregator.IObserver> {

    override fun execute(observer: XmppRosterEventAggregator.IObserver) {
        // The account, SDK handles and item list are passed through unchanged.
        observer.onRosterState(accountIdentifier, sdk, rosterItems)
    }
}
