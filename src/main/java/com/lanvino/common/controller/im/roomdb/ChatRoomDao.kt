package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface ChatRoomDao {

    /**
     * REPLACE deletes a conflicting row and inserts the new one, so the row id can change.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRoom(chatRoom: ChatRoom): Long?

    @Delete
    fun deleteRoom(room: ChatRoom): Int

    /**
     * IS instead of = also matches when the parameter is null.
     */
    @Query("SELECT * FROM rooms WHERE id IS :id")
    fun getRoom(id: Long): ChatRoom?

    @Query("SELECT * FROM rooms WHERE chatKey IS :key")
    fun getRoomByRoomKey(key: String): ChatRoom?

    @Query("SELECT * FROM rooms")
    fun getAllPrivateChatRooms(): Single<List<ChatRoom>>

    /**
     * Newest modification first, so the most recently active room leads.
     */
    @Query("SELECT * FROM rooms WHERE type = :roomType ORDER BY modTime DESC")
    fun getAllRooms(roomType: Int): Single<List<ChatRoom>>

    /**
     * Counts rows whose status is 10, 12 or 20 and whose read flag is anything but 1, so a null or
     * other value also counts as unread.
     */
    @Query("SELECT COUNT(status) FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = :id")
    fun getNumberOfUnreadMessagesForChatRoom(id: Long): Single<Int>

    /**
     * Only status 10 is treated as incoming here; ties on modificationTime pick an arbitrary row.
     */
    @Query("SELECT * FROM messages WHERE chatId = :id AND status = 10 ORDER BY modificationTime DESC LIMIT 1")
    fun getLastIncomingMessageForChatRoom(id: Long): Maybe<Message>

    /**
     * Unlike the count above, also restricts to chatType -10, the default given to pre-existing
     * rows in MIGRATION_1_2.
     */
    @Query("SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = :id AND chatType = -10")
    fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>>

    /**
     * No chat filter: returns unread messages of every chat type, not only rooms.
     */
    @Query("SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1")
    fun getUnreadMessagesAllChatRooms(): Single<List<Message>>

    /**
     * Narrower than the other unread queries: excludes status 12 and requires read = 0 exactly.
     */
    @Query("SELECT * FROM messages WHERE status IN (10, 20) AND chatType = -10 AND read = 0")
    fun getUnreadNotSwipedMessagesForChatRooms(): Single<List<Message>>

    @Update
    fun updateChatRoom(chatRoom: ChatRoom)

    /**
     * Only modTime changes; no rows change when the id does not exist.
     */
    @Query("UPDATE rooms SET modTime = :time WHERE id = :chatId")
    fun updateChatTime(time: Long, chatId: Long)
}
