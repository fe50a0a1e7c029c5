/*
 * Reports whether Do Not Disturb is on. On API 23 (M) and newer it reads the notification
 * manager's current interruption filter. On older platforms it reads the global "zen_mode"
 * setting. Any unrecognised value or missing setting gives false, so callers get a plain boolean
 * and have no errors to handle. Each recognised case is logged at debug level.
 */
package com.lanvino.common.controller.phone.utils

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.lanvino.common.util.Log

object DeviceState
{
    private const val LOG_TAG = "DeviceState"

    /**
     * Returns DND status.
     * @param context
     * @return true if DND is enabled, false otherwise, including if there was problem getting required data.
     */
    fun isDNDEnabled(context: Context): Boolean
    {
        // The version split is needed because currentInterruptionFilter only exists from M onward,
        // so older platforms must use the global setting instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Only filters that suppress some interruptions (priority, none, alarms) count as on;
            // ALL means nothing is filtered, and UNKNOWN or any unlisted value is reported as off.
            when (notificationManager.currentInterruptionFilter)
            {
                NotificationManager.INTERRUPTION_FILTER_UNKNOWN ->
                {
                    Log.d(LOG_TAG, "DND interruption filter: Unknown")
                    false
                }
                NotificationManager.INTERRUPTION_FILTER_ALL ->
                {
                    Log.d(LOG_TAG, "DND interruption filter: All (OFF)")
                    false
                }
                NotificationManager.INTERRUPTION_FILTER_PRIORITY ->
                {
                    Log.d(LOG_TAG, "DND interruption filter: Priority (ON)")
                    true
                }
                NotificationManager.INTERRUPTION_FILTER_NONE ->
                {
                    Log.d(LOG_TAG, "DND interruption filter: None (ON)")
                    true
                }
                NotificationManager.INTERRUPTION_FILTER_ALARMS ->
                {
                    Log.d(LOG_TAG, "DND interruption filter: Alarms (ON)")
                    true
                }
                else -> false
            }
        }
        else
        {
            // getInt without a default value throws SettingNotFoundException when the key is
            // absent, and the catch below turns that into false.
            try
            {
                // Older platforms expose the zen mode only through this global setting
                when (Settings.Global.getInt(context.contentResolver, "zen_mode"))
                {
                    // The four values map to the same four modes logged in the newer branch: 0 is
                    // off, and 1 to 3 are on.
                    0 ->
                    {
                        Log.d(LOG_TAG, "DND interruption filter: All (OFF)")
                        false
                    }

                    1 ->
                    {
                        Log.d(LOG_TAG, "DND interruption filter: Priority (ON)")
                        true
                    }

                    2 ->
                    {
                        Log.d(LOG_TAG, "DND interruption filter: None (ON)")
                        true
                    }

                    3 ->
                    {
                        Log.d(LOG_TAG, "DND interruption filter: Alarms (ON)")
                        true
                    }

                    else ->
                    {
                        // Any other value, for example 4, is treated as off rather than guessed
                        // at.
                        Log.d(LOG_TAG, "DND interruption filter: Unknown")
                        false
                    }
                }
            }
            catch (e: Settings.SettingNotFoundException)
            {
                // The exception is only logged and is not rethrown, so a missing setting reads the
                // same as DND being off.
                Log.d(LOG_TAG, "DND interruption filter: $e")
                false
            }
        }
    }
}
