/*
 * Creates XmppBuddies from the application context, settings, accounts, buddy requests and the
 * XMPP roster and vCard event aggregators, registering it so BriaGraph's shutdown runs
 * XmppBuddiesShutdown on it.
 */
package com.lanvino.common.modules

import android.content.Context
import com.lanvino.common.controller.contacts.buddy.XmppBuddies

internal object XmppBuddiesProvider : () -> XmppBuddies {
  override fun invoke(): XmppBuddies {
    return BriaGraph.registerForShutdown(
        XmppBuddies(
            BriaGraph.application as Context,
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.buddyRequests,
            BriaGraph.xmppRosterEventAggregator,
            BriaGraph.xmppVCardEventAggregator),
        XmppBuddiesShutdown)
  }
}
