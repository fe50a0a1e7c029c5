/*
 * Drives the app's broadcast receivers and the incoming-call wake lock directly, calling onReceive
 * with hand-built intents instead of sending real broadcasts. Results are read from
 * LocaleChangeNotifier's stream, from an observer attached to the screen receiver, and from
 * Robolectric's record of the latest wake lock.
 */
package com.lanvino.common.modules.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import org.robolectric.RuntimeEnvironment
import com.lanvino.common.ui.LocaleChangeNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

/** The system's screen and locale broadcasts reach the app's parts; an incoming call holds the CPU until released. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemBroadcastsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun localeChangeReachesTheAppsNotifier() {
        // Subscribed before the broadcast so the one change it causes is caught.
        val changes = LocaleChangeNotifier.rxObservable.test()
        LocaleChangedReceiver().onReceive(context, Intent(Intent.ACTION_LOCALE_CHANGED))
        changes.assertValueCount(1)
    }

    @Test
    fun screenOnAndOffTellObserversTheDeviceInteractivity() {
        val receiver = ScreenOnOffReceiver()
        val seen = mutableListOf<Boolean>()
        val observer = object : IDeviceInteractivityChanged {
            override fun onDeviceInteractivityChanged(interactive: Boolean) {
                // Records each interactivity flag in the order it arrives.
                seen.add(interactive)
            }
        }
        receiver.getDeviceInteractivityObservable().attachWeakObserver(observer)
        receiver.onReceive(context, Intent(Intent.ACTION_SCREEN_OFF))
        receiver.onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        // An unrelated action must not reach observers, which is why the list ends with only two
        // values.
        receiver.onReceive(context, Intent(Intent.ACTION_BATTERY_LOW))
        assertEquals(listOf(false, true), seen)
        assertTrue(ScreenOnOffReceiver.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF))
    }

    @Test
    fun incomingCallWakeLockIsHeldOnceUntilReleased() {
        IncomingCallWakeLock.turnProcessorUpToEleven(context, true)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        IncomingCallWakeLock.turnProcessorUpToEleven(context, false)
        // While a lock is held, a further call creates no new lock, whatever its flag.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock())

        IncomingCallWakeLock.releaseWakeLock()
        assertFalse(lock.isHeld)
        IncomingCallWakeLock.turnProcessorUpToEleven(context, false)
        val next: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        // Once released, the next call creates a new lock rather than reusing the old one.
        assertNotSame(lock, next)
        // The lock is static state, so it is released again to keep a held lock from carrying into
        // later tests.
        IncomingCallWakeLock.releaseWakeLock()
    }
}
