/*
 * Keeps at most one wake lock in a shared field, and both methods are synchronized on the object.
 * turnProcessorUpToEleven does nothing while a lock is still held, so a second call cannot change
 * the lock's level. releaseWakeLock releases the lock and forgets it.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.os.PowerManager
import com.lanvino.common.util.Log

/**
 * Keeps the processor running (and, for an incoming call, the screen on) while a call or a push
 * is being set up. One lock is held at a time; it lapses by itself after a minute.
 */
object IncomingCallWakeLock {
    private const val TAG = "IncomingCallWakeLock"
    private const val TIMEOUT_MILLIS = 60_000L

    private var wakeLock: PowerManager.WakeLock? = null

    @Suppress("DEPRECATION")
    @Synchronized
    fun turnProcessorUpToEleven(context: Context, wakeScreen: Boolean) {
        // A lock whose timeout has passed reports not held, so a new one is made.
        if (wakeLock?.isHeld == true) {
            return
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val levelAndFlags = if (wakeScreen) {
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP
        } else {
            PowerManager.PARTIAL_WAKE_LOCK
        }
        Log.d(TAG, "Acquiring wake lock, wake screen: $wakeScreen")
        wakeLock = powerManager.newWakeLock(levelAndFlags, "app:$TAG").apply {
            // Without reference counting, a single release frees the lock however many acquires
            // came before.
            setReferenceCounted(false)
            acquire(TIMEOUT_MILLIS)
        }
    }

    @Synchronized
    fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) {
                Log.d(TAG, "Releasing wake lock")
                it.release()
            }
        }
        wakeLock = null
    }
}
