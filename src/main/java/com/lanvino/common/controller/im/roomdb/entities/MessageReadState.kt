/*
 * Message read states with fixed stored integers, so reordering the constants leaves saved rows
 * readable.
 */
package com.lanvino.common.controller.im.roomdb.entities

/**
 * Stored in the "read" column by value: the queries take 1 as read and 0 as unread and not
 * swiped away.
 */
enum class MessageReadState(val value: Int) {
    UNREAD_NOT_SWIPED(0),
    READ(1),
    UNREAD_SWIPED(2)
}
