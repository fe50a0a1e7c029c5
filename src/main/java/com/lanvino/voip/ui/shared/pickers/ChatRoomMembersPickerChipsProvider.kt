/*
 * Resolves a chip's id back to a buddy by scanning all XMPP buddies for a matching unique
 * identifier, returning null when none matches.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider

class ChatRoomMembersPickerChipsProvider(private val xmppBuddies: XmppBuddies) : IChipsViewDataProvider<Buddy> {

    override fun getItemById(id: String): Buddy? = xmppBuddies.allBuddies.find { it.uniqueIdentifier == id }

}
