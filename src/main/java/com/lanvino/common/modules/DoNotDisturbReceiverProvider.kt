/*
 * Builds a do-not-disturb receiver that reads settings through an ESetting-keyed reader, a new one
 * on each call.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.android.DoNotDisturbReceiver

internal object DoNotDisturbReceiverProvider : () -> DoNotDisturbReceiver {
    override fun invoke() =
            DoNotDisturbReceiver(BriaGraph.settings as ISettingsReader<ESetting>)
}
