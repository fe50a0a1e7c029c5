/*
 * Robolectric tests for SipVccsConferenceApiImpl, run over a real SipPhoneAndroid. setUp creates
 * one account, configures it and enables it, then wraps the SDK conference API for that phone.
 * Each test subscribes through the wrapper, using a SubscriptionRequest built by request(), and
 * then drains the main looper. Emissions reach the TestObservers only after that drain, so every
 * assertion follows an idle() call.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import android.app.Application
import android.os.Looper
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException
import com.rendator.sdk.SipVccsAccountApi
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.pb.VccsAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SipVccsConferenceApiImplTest {

    private lateinit var phone: SipPhoneAndroid
    private lateinit var api: SipVccsConferenceApiImpl
    /**
     * Handle returned by Create(). The failure test adds 1000 to it to get a handle that setUp
     * never created.
     */
    private var account = 0

    @Before
    fun setUp() {
        phone = SipPhoneAndroid(RuntimeEnvironment.getApplication(), "", false)
        val accounts = SipVccsAccountApi.get(phone)
        account = accounts.Create()
        accounts.ConfigureDefaultAccountSettings(account, VccsAccount.VccsAccountSettings().apply {
            webSocketUrl = "wss://collab.example.org/join"
            displayName = "Alice"
        })
        accounts.Enable(account)
        api = SipVccsConferenceApiImpl(SipVccsConferenceApi.get(phone))
        // Runs whatever setup queued on the main looper, so each test starts from a settled,
        // enabled account.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The same pin fills three positions. The account id comes first, so a test can aim the
     * request at a handle with no account behind it.
     */
    private fun request(accountId: Int, pin: String) =
            SubscriptionRequest(accountId, null, 0, "app", pin, pin, pin, "sip:alice@example.org", 0, 2, null)

    @Test
    fun joiningByPinListsTheParticipants() {
        // test() subscribes at once, but nothing is emitted until the looper is idled. Asserting
        // the value count before idle() would see zero.
        val joined = api.subscribe(request(account, "4711")).test()
        shadowOf(Looper.getMainLooper()).idle()
        joined.assertValueCount(1)
        // The conference handle from the single join result keys the next two calls and is also
        // the conferenceId the last participant update must carry.
        val conferenceId = joined.values()[0].data.vccsConferenceHandle

        val participants = api.observeParticipantChanges(account, conferenceId).test()
        // The mute call is made while the participant observer is already subscribed. last() then
        // reads the newest list emitted once the looper drains.
        api.setMuteOthers(account, conferenceId, true).test()
        shadowOf(Looper.getMainLooper()).idle()

        val last = participants.values().last()
        assertEquals(conferenceId, last.conferenceId)
        assertEquals(listOf("Alice"), last.data.map { it.displayName })
    }

    @Test
    fun requestOfAnUnknownAccountFailsWithTheActionError() {
        val joined = api.subscribe(request(account + 1000, "4711")).test()
        shadowOf(Looper.getMainLooper()).idle()

        // An unknown account surfaces as an error on the stream, with this exact message, rather
        // than as a value.
        joined.assertError { it is CollabConferenceException && it.message == "Conference action failed" }
        assertTrue(joined.values().isEmpty())
    }
}
