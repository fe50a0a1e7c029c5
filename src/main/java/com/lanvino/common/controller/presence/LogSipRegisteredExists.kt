/*
 * Logs at debug level each change in whether any registered SIP account exists.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.util.Log
import io.reactivex.functions.Consumer

internal object LogSipRegisteredExists : Consumer<Boolean> {
    override fun accept(value: Boolean) {
        Log.d("OwnPresenceManager", "Registered SIP account exists: $value")
    }
}
