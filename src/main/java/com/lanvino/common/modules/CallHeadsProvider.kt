/*
 * Creates the call head controller from the context, the writable settings, the phone controller's
 * event side and the contacts API, then registers it with CallHeadControllerShutdown.
 */
package com.lanvino.common.modules

import android.content.Context

import com.lanvino.common.controller.callhead.CallHeadController
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings

internal object CallHeadsProvider : () -> CallHeadController {
    /**
     * Settings are cast to ISettings and the phone controller to IPhoneCtrlEvents, and either cast
     * throws if the graph's object lacks that type.
     */
    override fun invoke() =
            BriaGraph.registerForShutdown(
                    CallHeadController(BriaGraph.application as Context, BriaGraph.settings as ISettings<ESetting>,
                            BriaGraph.phoneCtrl as IPhoneCtrlEvents, BriaGraph.contactsApi),
                    CallHeadControllerShutdown)
}
