package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomTypeConverters
import com.lanvino.common.controller.im.roomdb.entities.ChatTypeConverters
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters

/**
 * Bumping version requires a matching Migration registered on the builder, else Room fails to open
 * an existing database.
 */
@Database(entities = [ChatRoom::class, Message::class, ChatData::class], exportSchema = true, version = 4)
@TypeConverters(ChatRoomTypeConverters::class, MessageTypeConverters::class, ChatTypeConverters::class)
abstract class ImProviderDb : RoomDatabase() {
    abstract val chatRoomDao: ChatRoomDao
    abstract val messageDao: MessageDao
    abstract val chatDao: ChatDao
}
