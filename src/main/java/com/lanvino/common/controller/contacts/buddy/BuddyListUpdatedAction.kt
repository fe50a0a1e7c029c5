/*
 * Stateless singleton action that calls onBuddyListUpdated on the observer it is executed against.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.INotificationAction

internal object BuddyListUpdatedAction : INotificationAction<XmppBuddies.IObserver> {
    override fun execute(observer: XmppBuddies.IObserver) {
        observer.onBuddyListUpdated()
    }
}
