/*
 * The three notification levels a room can be set to.
 */
package com.lanvino.common.controller.im.roomdb.entities

/**
 * Which messages of a room raise a notification; stored by name.
 */
enum class ChatRoomNotificationLevel {
    ALL,
    MENTIONS,
    MUTE
}
