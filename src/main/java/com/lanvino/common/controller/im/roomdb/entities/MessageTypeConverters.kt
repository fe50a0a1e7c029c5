/*
 * Converts MessageReadState to and from its stored integer for Room.
 */
package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.TypeConverter

class MessageTypeConverters {
    /**
     * An unknown integer, such as 5, reads back as UNREAD_NOT_SWIPED.
     */
    @TypeConverter
    fun toMessageReadState(value: Int): MessageReadState =
        MessageReadState.values().find { it.value == value } ?: MessageReadState.UNREAD_NOT_SWIPED

    @TypeConverter
    fun toReadStateValue(state: MessageReadState): Int = state.value
}
