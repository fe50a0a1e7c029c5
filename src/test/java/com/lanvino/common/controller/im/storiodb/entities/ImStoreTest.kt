/*
 * Robolectric tests of the StorIO conversation and message store, run on an in-memory SQLite
 * database built from the app's table definitions. Conversations go through StorIO with their type
 * mapping. Messages are inserted and read with raw SQL, because only the conversation type is
 * mapped. MarkReadResolver and CascadeDeleteConversationResolver are driven through StorIO, and
 * their effect is checked on the raw message rows.
 */
package com.lanvino.common.controller.im.storiodb.entities

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvino.common.controller.im.storiodb.resolvers.CascadeDeleteConversationResolver
import com.lanvino.common.controller.im.storiodb.resolvers.MarkReadResolver
import com.lanvino.common.controller.im.storiodb.table.ImConversationTable
import com.lanvino.common.controller.im.storiodb.table.InstantMessageTable
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.impl.DefaultStorIOSQLite
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Conversations are stored and listed back; marking read and deleting act on one conversation only. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImStoreTest {

    private lateinit var db: SQLiteDatabase
    private lateinit var storio: StorIOSQLite

    @Before
    fun setUp() {
        // A null name gives an in-memory database, so each test starts empty.
        val helper = object : SQLiteOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(InstantMessageTable.getCreateTableQuery())
                db.execSQL(ImConversationTable.getCreateTableQuery())
                // The indexes are created after the message table they belong to.
                InstantMessageTable.TABLE_INDEXES.forEach { db.execSQL(it) }
            }

            // Only version 1 is ever opened, so there is nothing to upgrade.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        // Opening the writable database runs onCreate; this handle is then used for the raw
        // message SQL.
        db = helper.writableDatabase
        // Shares the same helper, so rows written through StorIO and through raw SQL land in one
        // database.
        storio = DefaultStorIOSQLite.builder().sqliteOpenHelper(helper)
                .addTypeMapping(ImConversationData::class.java, ImConversationDataSQLiteTypeMapping())
                .build()
    }

    private fun addMessage(conversationId: Long, status: Int) {
        db.execSQL("INSERT INTO Messages (conversationId, status, message) VALUES (?, ?, ?)", arrayOf(conversationId, status, "hi"))
    }

    /**
     * Ordered by _id, so statuses come back in insertion order. use closes the cursor, and the
     * sequence ends when moveToNext returns false.
     */
    private fun statuses(conversationId: Long): List<Int> =
            db.rawQuery("SELECT status FROM Messages WHERE conversationId = ? ORDER BY _id", arrayOf(conversationId.toString())).use { c ->
                generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList()
            }

    /**
     * Only the remote key varies between conversations.
     */
    private fun conversation(remoteKey: String) =
            ImConversationData(2, "SIP|ann@example.org|bob@example.org", "Bob", 0, "ann@example.org", 5L, remoteKey, false)

    @Test
    fun storedConversationIsListedBack() {
        storio.put().`object`(conversation("bob@example.org")).prepare().executeAsBlocking()

        val listed = storio.get().listOfObjects(ImConversationData::class.java).withQuery(ImConversationTable.QUERY_ALL).prepare().executeAsBlocking()!!
        val stored = listed.single()
        // The first row of a fresh table gets id 1.
        assertEquals(1L, stored.id)
        assertEquals("bob@example.org", stored.remoteKey)
        assertEquals("SIP|ann@example.org|bob@example.org", stored.participants)
        assertEquals(5L, stored.modTime)
    }

    @Test
    fun markReadTouchesOnlyUnreadIncomingOfTheConversation() {
        // Conversation 1 holds statuses 10, 12 and 2; conversation 2 holds 10.
        addMessage(1, 10); addMessage(1, 12); addMessage(1, 2); addMessage(2, 10)
        // The values carry both the status to set and the conversation to act on.
        val values = ContentValues().apply { put("status", 11); put("conversationId", 1L) }

        val result = storio.put().contentValues(values).withPutResolver(MarkReadResolver()).prepare().executeAsBlocking()

        // Two rows are updated: the 10 and the 12 of conversation 1 both become 11. Its 2 is left
        // alone, and conversation 2 keeps its 10.
        assertEquals(2, result.numberOfRowsUpdated())
        assertEquals(listOf(11, 11, 2), statuses(1))
        assertEquals(listOf(10), statuses(2))
    }

    @Test
    fun deletingConversationRemovesItsMessagesOnly() {
        storio.put().`object`(conversation("a")).prepare().executeAsBlocking()
        storio.put().`object`(conversation("b")).prepare().executeAsBlocking()
        // Conversations a and b got ids 1 and 2 in insertion order, so these messages belong to a
        // and b respectively.
        addMessage(1, 10); addMessage(2, 10)
        val first = storio.get().listOfObjects(ImConversationData::class.java).withQuery(ImConversationTable.QUERY_ALL).prepare().executeAsBlocking()!!.first { it.remoteKey == "a" }

        // Deleting with the cascade resolver also removes conversation 1's messages; conversation
        // 2 and its message stay.
        storio.delete().`object`(first).withDeleteResolver(CascadeDeleteConversationResolver()).prepare().executeAsBlocking()

        assertEquals(listOf("b"), storio.get().listOfObjects(ImConversationData::class.java).withQuery(ImConversationTable.QUERY_ALL).prepare().executeAsBlocking()!!.map { it.remoteKey })
        assertEquals(emptyList<Int>(), statuses(1))
        assertEquals(listOf(10), statuses(2))
    }
}
