/*
 * Logs each presence value the manager calculates, at debug level under the manager's tag.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.util.Log
import io.reactivex.functions.Consumer

internal object LogCalculatedPresence : Consumer<OwnPresence> {
    override fun accept(value: OwnPresence) {
        Log.d("OwnPresenceManager", "Calculated presence: $value")
    }
}
