package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.lanvino.common.controller.im.roomdb.entities.Message
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface MessageDao {

    /**
     * IGNORE skips a conflicting row; the returned row id is then -1 instead of an exception.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMessage(message: Message): Long?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMessages(messages: List<Message>): Array<Long>

    @Delete
    fun deleteMessages(messages: List<Message>): Int

    /**
     * Synchronous lookup; null when absent. IS also matches a null external id.
     */
    @Query("SELECT * FROM messages WHERE externalId IS :externalId")
    fun getMessageByExternalId(externalId: String): Message?

    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type AND " +
            "text LIKE '%' || :filter || '%' ORDER BY modificationTime DESC " +
            "LIMIT :limit OFFSET :offset")
    /**
     * An empty filter matches every text via LIKE '%%'; LIKE here is case-insensitive only for
     * ASCII.
     */
    fun getFilteredMessagesWithOffsetForChat(id: Long, type: Int, offset: Int, limit: Int, filter: String): List<Message>

    /**
     * Removes every message of the chat in one statement without loading them.
     */
    @Query("DELETE FROM messages WHERE chatId = :id AND chatType = :type")
    fun deleteMessagesForChat(id: Long, type: Int)

    @Query("SELECT * FROM messages WHERE id IS :id")
    fun getMessageById(id: Long): Maybe<Message>

    /**
     * Same paging as the repository: newest first, offset counts skipped rows.
     */
    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type ORDER BY modificationTime DESC LIMIT :limit OFFSET :offset")
    fun getNMessageWithOffsetForChat(id: Long, type: Int, offset: Int, limit: Int): Single<List<Message>>

    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type")
    fun getMessagesForChat(id: Long, type: Int): List<Message>

    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type ORDER BY modificationTime DESC LIMIT 1")
    fun getLastMessageForChat(id: Long, type: Int): Maybe<Message>

    /**
     * SQLite caps bound parameters, so a very long id list can fail.
     */
    @Query("SELECT * FROM messages WHERE id IN (:messageIds)")
    fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>>

    /**
     * These status values are the ones treated as file transfers still in progress.
     */
    @Query("SELECT * FROM messages WHERE status IN (256, 257, 512, 513, 786, 787, 768, 769, 770, 771)")
    fun getUnfinishedFileTransfers(): Single<List<Message>>

    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type AND " +
            "creationTime <= :time AND " +
            "status IN (10, 12, 20) AND read != 1")
    /**
     * Inclusive bound: a message created exactly at time is included.
     */
    fun getUnreadMessagesForChatUpToTime(id: Long, type: Int, time: Long): Single<List<Message>>

    /**
     * Narrower than the room count: only status 10 and read exactly 0.
     */
    @Query("SELECT COUNT(status) FROM messages WHERE status = 10 AND read = 0")
    fun getNumberOfUnreadMessages(): Single<Int>

    @Update
    fun updateMessages(message: List<Message>): Int

    /**
     * Only the flag is written; Room's observers see the table change, but no entity listeners
     * run.
     */
    @Query("UPDATE messages SET read = 1 WHERE id in (:messageIds)")
    fun markRead(messageIds: List<Long>)

    @Query("SELECT COUNT(*) FROM messages")
    fun getNumberOfMessages(): Single<Int>

    /**
     * Returns the number of rows updated, 0 when the chat has none.
     */
    @Query("UPDATE messages SET read = 1 WHERE chatId = :chatId AND chatType = :type")
    fun markReadChat(chatId: Long, type: Int): Int
}
