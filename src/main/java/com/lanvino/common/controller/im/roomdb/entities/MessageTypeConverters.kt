package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.TypeConverter

class MessageTypeConverters {
    @TypeConverter
    fun toChatRoomState(value: Int): MessageReadState =
        MessageReadState.values().find { it.value == value } ?: MessageReadState.UNREAD_NOT_SWIPED

    @TypeConverter
    fun toStateString(state: MessageReadState): Int = state.value
}
