package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.TypeConverter

import com.lanvino.common.controller.im.v2.Jid

class ChatTypeConverters {
    @TypeConverter
    fun toChatType(typeId: Int): ChatType = ChatType.values().find { it.typeId == typeId }
        ?: ChatType.INVALID

    @TypeConverter
    fun toChatTypeId(chatType: ChatType): Int = chatType.typeId

    @TypeConverter
    fun toJidSet(serialized: String): HashSet<Jid> {
        // An empty column splits into one empty string, which is skipped so that it yields
        // an empty set.
        return serialized.split("||").filter { it.isNotEmpty() }.map { Jid.fromString(it) }.toHashSet()
    }

    @TypeConverter
    fun toString(set: HashSet<Jid>): String {
        return set.map { it.fullJid }.joinToString("||")
    }
}
