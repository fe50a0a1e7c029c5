package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

/** The buddy keys of the room's members and owners: the unique identifiers of the buddies who can be mentioned. */
internal fun chatRoomMemberKeys(chatRoom: ChatRoom): Set<String> =
        (chatRoom.members + chatRoom.owners).map { it.key }.toSet()
