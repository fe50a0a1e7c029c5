/*
 * A function object that calls destroy on the NotificationsHandler it is given, for use as a
 * shutdown callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationsHandler

/**
 * Run at graph shutdown for the handler that NotificationsHandlerFactory registered.
 */
object NotificationsHandlerDestroyer : (NotificationsHandler) -> Unit {
    override fun invoke(handler: NotificationsHandler) {
        handler.destroy()
    }
}
