package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem

/**
 * Identity for list UIs comes from the full jid, not from the name or account.
 */
data class LocalRoomInfo(val name: String,
                         val accId: String,
                         val jid: Jid,
                         var description: String = "",
                         var anonymousMode: ChatRoomAnonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS,
                         var hasInfo: Boolean = false,
                         var creationTime: Long) : IdentifiableDataItem {
    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, copy and toString.
     */
    var topic: String = ""
    override fun getUniqueIdentifier(): String {
        return jid.fullJid
    }
}
