package com.lanvino.common.controller.im.roomdb.entities

/**
 * A room password as the user typed it; it is stored encrypted (ChatRoomTypeConverters).
 */
data class ChatRoomPassword(val plainPassword: String)
