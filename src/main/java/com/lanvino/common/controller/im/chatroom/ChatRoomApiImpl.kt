package com.lanvino.common.controller.im.chatroom

import android.net.Uri
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.EAccountSetting
import com.rendator.sdk.XmppAccount

// The domain is used without its port
val XmppAccount.userAtDomain: String
    get() {
        return this.settings.username + "@" + ImpsUtils.removePortFromDomain(this.settings.domain)
    }

val Account.userAtDomain: String
    get() {
        return (
                getStr(EAccountSetting.UserName) + "@" + ImpsUtils.removePortFromDomain(getStr(EAccountSetting.Domain))
        )
    }

fun ChatRoom.hasSameChatKey(jid: Jid):Boolean{
    // Compares only the user@domain part of each key.
    return this.chatKey.userAtDomain == jid.userAtDomain
}

fun ChatRoom.getChatRoomInviteLink():String{
    // The name is URI-encoded with '/' and ':' kept as is; a space becomes %20.
    return "pcr://${this.chatKey}/join?roomName=${Uri.encode(this.name,"/:")}"
}
