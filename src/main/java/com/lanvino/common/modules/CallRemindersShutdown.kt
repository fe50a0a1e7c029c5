/*
 * Cleanup hook that calls shutdown on the call reminders.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallReminders

internal object CallRemindersShutdown : (CallReminders) -> Unit {
    override fun invoke(it: CallReminders) { it.shutdown() }
}
