/*
 * Error handler for the calculated-presence subscription; it passes the throwable to CrashInDebug
 * under the manager's tag.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.util.CrashInDebug
import io.reactivex.functions.Consumer

internal object LogPresenceError : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        CrashInDebug.with("OwnPresenceManager", t)
    }
}
