/*
 * The three states a stored chat room can be in.
 */
package com.lanvino.common.controller.im.roomdb.entities

/**
 * Stored by name (ChatRoomTypeConverters), so a constant must not be renamed.
 */
enum class ChatRoomState {
    ACTIVE,
    OFFLINE,
    LEFT
}
