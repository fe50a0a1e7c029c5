/*
 * Logs at debug level each change in whether a registered account that can carry presence exists.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.util.Log
import io.reactivex.functions.Consumer

internal object LogPresenceAccountExists : Consumer<Boolean> {
    override fun accept(value: Boolean) {
        Log.d("OwnPresenceManager", "Registered account supporting presence exists: $value")
    }
}
