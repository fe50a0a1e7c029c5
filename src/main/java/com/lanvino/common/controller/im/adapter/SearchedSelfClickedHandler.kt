/*
 * Function adapter that forwards its buddy argument to the list callback's handleSelfClicked, the
 * same target MentionSelfClickedHandler uses.
 */
package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

class SearchedSelfClickedHandler(
        private val callback: InstantMessageListAdapter.IInstantMessageListAdapterCallback): Function1<XmppBuddy, Unit> {
    override fun invoke(buddy: XmppBuddy) {
        callback.handleSelfClicked(buddy)
    }
}
