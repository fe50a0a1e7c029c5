/*
 * Logs each boolean from the IM presence setting stream at debug level.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.util.Log
import io.reactivex.functions.Consumer

internal object LogImpsSettings : Consumer<Boolean> {
    override fun accept(value: Boolean) {
        Log.d("OwnPresenceManager", "IMPS settings: $value")
    }
}
