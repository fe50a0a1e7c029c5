/*
 * Function adapter that forwards its buddy argument to the list callback's handleBuddyClicked, for
 * code expecting an (XmppBuddy) -> Unit.
 */
package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

class MentionBuddyClickedHandler(
        private val callback: InstantMessageListAdapter.IInstantMessageListAdapterCallback): Function1<XmppBuddy, Unit> {
    override fun invoke(buddy: XmppBuddy) {
        callback.handleBuddyClicked(buddy)
    }
}
