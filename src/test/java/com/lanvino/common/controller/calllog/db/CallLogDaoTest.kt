/*
 * Tests CallLogDao on an in-memory Room CallLogDatabase that setUp creates and tearDown closes.
 * Main-thread queries are allowed so the test thread can block on the Rx results with
 * blockingFirst and blockingGet. The entry helper sets each row to one user and unread by default,
 * so each test states only what differs.
 */
package com.lanvino.common.controller.calllog.db

import android.app.Application
import android.arch.persistence.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules of the call log table: whose rows a user sees, what counts as unread missed, and the size limit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallLogDaoTest {

    private lateinit var db: CallLogDatabase
    private lateinit var dao: CallLogDao

    @Before
    fun setUp() {
        // An in-memory database is dropped on close, so no rows pass from one test to the next.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CallLogDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        dao = db.callLogDao()
    }

    @After
    fun tearDown() {
        db.close()
    }

    private fun entry(number: String, type: CallType, date: Long, user: String = "alice", unread: Boolean = true) =
        CallLogEntity(number = number, callType = type, date = date, provisioningUser = user, unread = unread)

    @Test
    fun rowsAreFilteredByProvisioningUserNewestFirst() {
        dao.putAll(listOf(
            entry("100", CallType.OUTGOING, 1000),
            entry("200", CallType.INCOMING, 3000),
            entry("300", CallType.MISSED, 2000, user = "bob")))

        // The other user's row is left out, and the two remaining rows come newest first: date
        // 3000 before 1000.
        assertEquals(listOf("200", "100"), dao.getAll("alice").blockingFirst().map { it.number })
        // no user sees every row
        assertEquals(3, dao.getCount(null).blockingGet())
        // The only missed row belongs to the second user, so the lookup for that user finds it.
        assertEquals("300", dao.getLast(CallType.MISSED, "bob").blockingGet().number)
        // With no missed call for this user the result completes empty instead of failing, which
        // isEmpty reports as true.
        assertEquals(true, dao.getLast(CallType.MISSED, "alice").isEmpty.blockingGet())
    }

    @Test
    fun unreadMissedCountsBlockedCallsButListsOnlyMissedOnes() {
        dao.putAll(listOf(
            entry("100", CallType.MISSED, 1000),
            entry("200", CallType.BLOCKED, 2000),
            entry("300", CallType.MISSED, 3000, unread = false),
            entry("400", CallType.INCOMING, 4000)))

        // The count is 2: the unread missed row at 1000 and the blocked row at 2000. The read
        // missed row and the incoming row do not count.
        assertEquals(2, dao.getCountOfUnreadMissedCalls("alice").blockingFirst())
        // The list takes only the missed type, so the blocked row counted above is left out.
        assertEquals(listOf("100"), dao.getUnreadMissedCalls("alice").blockingFirst().map { it.number })

        dao.markAllRead("alice")
        assertEquals(0, dao.getCountOfUnreadMissedCalls("alice").blockingFirst())
    }

    @Test
    fun deleteRestKeepsTheNewestRowsAndDeleteByTypeOnlyThatType() {
        // Rows 1 to 5 are dated 1000 to 5000; even numbers are missed calls and odd ones outgoing.
        dao.putAll((1..5).map { entry("$it", if (it % 2 == 0) CallType.MISSED else CallType.OUTGOING, it * 1000L) })

        // deleteRest(3) keeps the three newest rows by date and removes the rest, so rows 1 and 2
        // go.
        dao.deleteRest(3)
        assertEquals(listOf("5", "4", "3"), dao.getAll(null).blockingFirst().map { it.number })

        // Deleting the missed type for the user removes only row 4, the one even-numbered row
        // left.
        dao.delete(arrayOf(CallType.MISSED), "alice")
        assertEquals(listOf("5", "3"), dao.getAll(null).blockingFirst().map { it.number })
    }
}
