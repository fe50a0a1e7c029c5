/*
 * Assembles the app-lifetime receivers from the application and a screen on/off receiver that is
 * shared through the graph.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.AppLifetimeReceivers
import com.lanvino.common.modules.android.BackgroundForegroundScreenOffReceiver
import com.lanvino.common.modules.android.PowerConnectionReceiver

internal object AppLifetimeReceiversProvider : () -> AppLifetimeReceivers {
    /**
     * The background/foreground and power receivers are created fresh on every call, while the
     * do-not-disturb provider object itself is passed, so that receiver is built only by whoever
     * invokes it.
     */
    override fun invoke() =
            AppLifetimeReceivers(
                    BriaGraph.application,
                    BackgroundForegroundScreenOffReceiver(),
                    BriaGraph.screenOnOffReceiver,
                    PowerConnectionReceiver(),
                    DoNotDisturbReceiverProvider)
}
