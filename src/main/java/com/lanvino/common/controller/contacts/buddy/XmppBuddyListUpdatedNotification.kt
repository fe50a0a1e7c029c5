/*
 * A stateless singleton action that calls onBuddyListUpdated on whichever XmppBuddies observer it
 * is executed for.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.INotificationAction

internal object XmppBuddyListUpdatedNotification : INotificationAction<XmppBuddies.IObserver> {
    override fun execute(observer: XmppBuddies.IObserver) {
        observer.onBuddyListUpdated()
    }
}
