/*
 * Tests of the Room buddy store, run against a fresh in-memory database that is built before each
 * test and closed after it. Buddies are inserted through buddyDao and looked up by account and
 * JID. Phones and emails are attached through the buddy's row id, which insert returns, and are
 * listed and deleted per buddy.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.app.Application
import android.arch.persistence.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The buddy store: buddies are found by account and JID, and a buddy's phones and emails go with it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XmppBuddyLocalDbTest {

    private lateinit var db: XmppBuddyLocalDb

    @Before
    fun setUp() {
        // In-memory, so nothing is kept between tests. Room refuses queries on the main thread
        // unless allowed, and these DAO calls run on the test thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), XmppBuddyLocalDb::class.java)
            .allowMainThreadQueries()
            .build()
    }

    @After
    fun tearDown() {
        db.close()
    }

    /**
     * Id 0 lets insert assign the row id, which it returns. Every other field is fixed, including
     * the two avatar bytes read back later.
     */
    private fun buddy(account: String, jid: String, name: String?) =
        XmppBuddyEntity(0, account, jid, name, "Ann", null, "Lee", "Ann Lee", null, null, null, null, byteArrayOf(1, 2))

    @Test
    fun buddiesAreFoundByAccountAndJidAndUpdatedInPlace() {
        val id = db.buddyDao().insert(buddy("acc1", "ann@example.org", "Ann"))
        // The same JID under a second account is stored as a separate row, so lookups must give
        // both account and JID.
        db.buddyDao().insert(buddy("acc2", "ann@example.org", "Annie"))

        val found = db.buddyDao().getBuddy("acc1", "ann@example.org")!!
        assertEquals(id, found.id)
        assertEquals("Ann", found.displayName)
        // Arrays are compared by content; assertEquals on two arrays would compare references.
        assertTrue(byteArrayOf(1, 2).contentEquals(found.vcardAvatar!!))
        assertNull(db.buddyDao().getBuddy("acc1", "bob@example.org"))
        // getAllBuddies takes a list of accounts and returns only their buddies, here the single
        // acc2 row.
        assertEquals(listOf("Annie"), db.buddyDao().getAllBuddies(listOf("acc2")).map { it.displayName })

        // copy keeps the id, so update rewrites the same row. The buddy count stays 2 and the
        // display name becomes null.
        db.buddyDao().update(found.copy(displayName = null))
        assertNull(db.buddyDao().getBuddy("acc1", "ann@example.org")!!.displayName)
        assertEquals(2, db.buddyDao().allBuddies.size)
    }

    @Test
    fun phonesAndEmailsAreKeptAndDeletedPerBuddy() {
        // The returned ids link phones and emails to their buddy.
        val ann = db.buddyDao().insert(buddy("acc1", "ann@example.org", "Ann"))
        val bob = db.buddyDao().insert(buddy("acc1", "bob@example.org", "Bob"))
        db.phoneDao().insertAll(listOf(
            VCardPhoneEntity(0, ann, "+15551234", true, true, false, false, false, false, false, false, false, false, false, false),
            VCardPhoneEntity(0, bob, "+15559876", false, false, false, true, false, false, false, false, false, false, false, false)))
        db.emailDao().insertAll(listOf(VCardEmailEntity(0, ann, "ann@example.org", false, true, false, true, false)))

        val annPhone = db.phoneDao().getAllPhonesForBuddy(ann).single()
        assertEquals("+15551234", annPhone.phoneNumber)
        assertTrue(annPhone.isPreferred && annPhone.typeCell && !annPhone.typeWork)
        val annEmail = db.emailDao().getAllEmailsForBuddy(ann).single()
        assertTrue(annEmail.typeHome && annEmail.typeInternet && !annEmail.typeWork)

        // Deleting by buddy id removes only ann's rows. bob's phone remains, and the email table
        // ends empty because only ann had an email.
        db.phoneDao().deleteForBuddy(ann)
        db.emailDao().deleteForBuddy(ann)
        assertEquals(listOf("+15559876"), db.phoneDao().allPhones.map { it.phoneNumber })
        assertTrue(db.emailDao().allEmails.isEmpty())
    }
}
