/*
 * Room entity for a chat message stored in the "messages" table, with one column per constructor
 * property and a unique index on externalId. Status is a plain Int, and the helper methods
 * classify it by checking it against fixed code lists, while serverId and syncRev together decide
 * whether a row counts as already synced.
 */
package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "messages", indices = [Index(value = ["externalId"], unique = true)])
data class Message(
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "id")
        var id: Long = 0L,

        @ColumnInfo(name = "chatId")
        var chatId: Long = 0L,

        @ColumnInfo(name = "chatType")
        var chatType: ChatType = ChatType.CHAT_ROOM,

        @ColumnInfo(name = "status")
        var status: Int = 0,

        @ColumnInfo(name = "creationTime")
        var creationTime: Long = 0L,

        @ColumnInfo(name = "modificationTime")
        var modificationTime: Long = 0L,

        @ColumnInfo(name = "text")
        var text: String = "",

        @ColumnInfo(name = "externalId")
        var externalId: String = "",

        @ColumnInfo(name = "xmppThreadId")
        var xmppThreadId: Long = 0L,

        @ColumnInfo(name = "error")
        var error: Int = 0,

        @ColumnInfo(name = "deleted")
        var deleted: Boolean = false,

        @ColumnInfo(name = "read")
        var readState: MessageReadState = MessageReadState.UNREAD_NOT_SWIPED,

        @ColumnInfo(name = "serverId")
        var serverId: Long = 0L,

        @ColumnInfo(name = "syncRev")
        var syncRev: Long = 0L,

        @ColumnInfo(name = "remoteAddress")
        var remoteAddress: String = "",

        @ColumnInfo(name = "filePath")
        var filePath: String = "",

        @ColumnInfo(name = "fileSize")
        var fileSize: Long = 0,

        @ColumnInfo(name = "fileProgress")
        var fileProgress: Int = 0,

        @ColumnInfo(name = "xmppThreadIdValid")
        var xmppThreadIdValid: String = ""

) : ExternalIdIdentifiable {

    // Marked @Ignore so Room stores neither list as a column; isOutgoing and isIncoming only test
    // whether status is a member.
    @Ignore
    private val outgoingList = listOf(2, 3, 6, 1, 4, 5)

    @Ignore
    private val incomingList = listOf(11, 10, 12)


    override val externalID: String
        get() = externalId

    // Not a column, so every instance starts with true, including one that Room loads from the
    // table.
    @Ignore
    var syncMe: Boolean = true

    fun isOutgoing() = outgoingList.contains(status)

    fun isIncoming() = incomingList.contains(status)

    fun isLocal() = status == 20

    // True for the incoming codes plus three of the outgoing codes; e.g. status 3 is outgoing yet
    // not syncable, while 11 is syncable.
    val isSyncable: Boolean get() {
        return isIncoming() || status == 4 || status == 2 || status == 6
    }

    fun isCollab() = status == 12

    // Both values must be nonzero; with their 0L defaults, a freshly built message reports false.
    val isAlreadySynced: Boolean get() {
        return (serverId != 0L) && (syncRev != 0L)
    }

}
