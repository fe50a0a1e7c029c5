/*
 * Assembles a NotificationsHandler from ten collaborators: the application, the graph services for
 * accounts, notifications, buddy requests, own presence, chat, IM data and provisioning, plus the
 * shared ControllerObservable and the locale-change stream. The handler goes through
 * registerForShutdown with NotificationsHandlerDestroyer, so it is torn down along with the rest
 * of the graph.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.ui.LocaleChangeNotifier

object NotificationsHandlerFactory : () -> NotificationsHandler {
    override fun invoke(): NotificationsHandler = BriaGraph.registerForShutdown(
        NotificationsHandler(
            BriaGraph.application,
            BriaGraph.accounts,
            ControllerObservable.observable,
            BriaGraph.notificationManager,
            BriaGraph.buddyRequests,
            BriaGraph.ownPresenceManager,
            BriaGraph.chatApi,
            BriaGraph.imData,
            BriaGraph.provisioning,
            LocaleChangeNotifier.rxObservable
        ),
        NotificationsHandlerDestroyer
    )
}
