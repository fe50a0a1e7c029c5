/*
 * Function adapter that forwards its buddy argument to the list callback's handleSelfClicked
 * rather than handleBuddyClicked.
 */
package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

class MentionSelfClickedHandler(
        private val callback: InstantMessageListAdapter.IInstantMessageListAdapterCallback): Function1<XmppBuddy, Unit> {
    override fun invoke(buddy: XmppBuddy) {
        callback.handleSelfClicked(buddy)
    }
}
