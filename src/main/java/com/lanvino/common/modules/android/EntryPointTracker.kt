package com.lanvino.common.modules.android

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.util.Log

/////////////////////////////////////////////////////////////////////////////
//This class sends one analytics event and only once per application run
//It stores first invoked entry point and will track it for the rest run
/////////////////////////////////////////////////////////////////////////////
object EntryPointTracker {
    private const val TAG= "EntryPointTracker"
    private var entryPoint = ""

    enum class FirstCall {
        Yes, No
    }

    /**
     * Only the first non-empty name is stored and sent. Calling first with "" leaves it unset, so
     * the next call still counts as first.
     */
    fun track(entryPointName: String): FirstCall {
        Log.d(TAG, "Tracking: $entryPointName")

        // Once set, entryPoint is never cleared, so every later call returns No until the process
        // restarts.
        if (entryPoint.length == 0) {
            entryPoint = entryPointName
            Log.d(TAG, "Entry point detected: : $entryPoint")
            // Analytics failures are swallowed, so tracking never breaks the caller.
            try {
                Analytics.send("application_entry_point", "item_id", entryPoint)
            } catch (e: Exception) {
            }
            return FirstCall.Yes
        }

        return FirstCall.No
    }
}
