/*
 * Logs at debug level each change in whether the DnD status may be chosen.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.util.Log
import io.reactivex.functions.Consumer

internal object LogCanChangeToDnd : Consumer<Boolean> {
    override fun accept(value: Boolean) {
        Log.d("OwnPresenceManager", "Can change to DnD: $value")
    }
}
