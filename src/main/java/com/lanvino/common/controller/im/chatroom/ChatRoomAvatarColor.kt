package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

/** The colour a room's avatar is drawn in: the one stored with the room. */
val ChatRoom.avatarColor: Int
    get() = color
