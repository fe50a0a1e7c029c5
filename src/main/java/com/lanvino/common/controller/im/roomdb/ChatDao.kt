package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.Message
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface ChatDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChat(chatData: ChatData): Long?

    @Delete
    fun deleteChat(chatData: ChatData): Int

    @Update
    fun updateChat(chatData: ChatData)

    @Query("UPDATE chats SET modTime = :updateTime WHERE id = :chatId")
    fun updateChatTime(updateTime: Long, chatId: Long)

    @Query("SELECT * FROM chats WHERE id = :id")
    fun getChatById(id: Long): Maybe<ChatData>

    @Query("SELECT * FROM chats")
    fun getAllChats(): Single<List<ChatData>>

    @Query("SELECT * FROM chats WHERE accountID = :accountId")
    fun getAllChatsForAccount(accountId: String): Single<List<ChatData>>

    @Query("SELECT * FROM chats WHERE accountID = :accountId AND participants LIKE :participant")
    fun getChatByParticipant(participant: String, accountId: String): Single<List<ChatData>>

    @Query("SELECT * FROM chats WHERE type = :type")
    fun getChatsByType(type: Int): Single<List<ChatData>>

    @Query("SELECT * FROM chats WHERE accountID = :accountId AND participants = :remoteAddress AND type = :type")
    fun getChatByRemoteAddressAndType(remoteAddress: String, type: Int, accountId: String): Maybe<ChatData>

    @Query("SELECT * FROM messages WHERE status IN (10, 20) AND chatType != -10 AND read = 0")
    fun getUnreadNotSwipedMessagesForChats(): Single<List<Message>>

    @Query("SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = :chatId AND chatType = :chatType")
    fun getUnreadMessagesForChat(chatId: Long, chatType: Int): Single<List<Message>>
}
