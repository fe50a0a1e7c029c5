/*
 * Creates call reminders for the application and registers them with CallRemindersShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallReminders

internal object CallRemindersProvider : () -> CallReminders {
    override fun invoke() =
            BriaGraph.registerForShutdown(CallReminders(BriaGraph.application), CallRemindersShutdown)
}
