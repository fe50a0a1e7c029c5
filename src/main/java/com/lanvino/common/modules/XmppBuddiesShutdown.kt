/*
 * Shutdown action calling shutdown on XmppBuddies; XmppBuddiesProvider registers it with
 * BriaGraph.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.XmppBuddies

internal object XmppBuddiesShutdown : (XmppBuddies) -> Unit {
  override fun invoke(xmppBuddies: XmppBuddies) {
    xmppBuddies.shutdown()
  }
}
