package com.lanvino.common.controller.im.roomdb.entities

/**
 * A room password as the user typed it; it is stored encrypted (ChatRoomTypeConverters). It is the
 * plain string itself, which is how the generated ChatRoomDao_Impl reads and writes it.
 */
typealias ChatRoomPassword = String

fun ChatRoomPassword(plainPassword: String): ChatRoomPassword = plainPassword

val ChatRoomPassword.plainPassword: String
    get() = this
