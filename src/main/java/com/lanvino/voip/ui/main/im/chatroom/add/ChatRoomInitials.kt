package com.lanvino.voip.ui.main.im.chatroom.add

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.util.getInitials

/** The initials of the room's name; empty for an unnamed room. */
val ChatRoom.initials: String
    get() = name.getInitials()
