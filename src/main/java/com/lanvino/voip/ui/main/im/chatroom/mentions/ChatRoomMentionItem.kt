package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/**
 * One suggestion of the chat room mentions list: a room member (buddy) or, when buddy is null, a
 * mention every room understands (atItem).
 */
data class ChatRoomMentionItem(val buddy: XmppBuddy?, val atItem: ChatRoomMentionAtItem?)
