/*
 * Value type bundling a room Jid with its credentials and XmppAccount; equality compares all four
 * fields.
 */
package com.lanvino.common.controller.im.xmppgroup

import com.lanvino.common.controller.im.v2.Jid
import com.rendator.sdk.XmppAccount

data class CollabChatInfo(
        val roomId: Jid,
        val username: String,
        val password: String,
        val account: XmppAccount
) {
}
