/*
 * Checks BwMissedCallStorage, which is built on the Settings singleton and fed the server's call
 * list through update. Counts and lists are read with blockingFirst. tearDown destroys Settings so
 * that state kept through it does not reach the next test.
 */
package com.lanvino.common.controller.calllog.db

import android.app.Application
import com.lanvino.common.controller.settings.core.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The server call log keeps no read state: missed calls are unread until marked read, and newer ones are unread again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BwMissedCallStorageTest {

    @After
    fun tearDown() {
        Settings.get(RuntimeEnvironment.getApplication()).destroy()
    }

    @Test
    fun missedCallsStayUnreadUntilMarkedAndNewerOnesCountAgain() {
        val storage = BwMissedCallStorage(Settings.get(RuntimeEnvironment.getApplication()))
        val missed = CallLogEntity(number = "100", callType = CallType.MISSED, date = 1000)
        val blocked = CallLogEntity(number = "200", callType = CallType.BLOCKED, date = 2000)
        val answered = CallLogEntity(number = "300", callType = CallType.INCOMING, date = 3000)

        storage.update(listOf(missed, blocked, answered))
        // The count is 2 because the blocked call counts as unread missed along with the missed
        // one, while the list on the next line holds only the missed call.
        assertEquals(2, storage.getCountOfUnreadMissedCalls().blockingFirst())
        assertEquals(listOf("100"), storage.getUnreadMissedCalls().blockingFirst().map { it.number })

        // Marking read covers the calls already given through update, dated up to 3000.
        storage.markAllRead()
        assertEquals(0, storage.getCountOfUnreadMissedCalls().blockingFirst())

        val newer = CallLogEntity(number = "400", callType = CallType.MISSED, date = 4000)
        // The new list holds the old calls plus a missed call dated 4000. Only that call is listed
        // unread, so the earlier mark still covers the older calls.
        storage.update(listOf(newer, missed, blocked, answered))
        assertEquals(listOf("400"), storage.getUnreadMissedCalls().blockingFirst().map { it.number })
    }
}
