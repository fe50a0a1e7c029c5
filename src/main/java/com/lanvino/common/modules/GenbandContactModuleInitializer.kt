/*
 * Builds a GenbandContactModule only when the FeatureGenband setting is on and returns null
 * otherwise; a built module is registered with GenbandContactModuleShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

internal object GenbandContactModuleInitializer : () -> GenbandContactModule? {
    override fun invoke(): GenbandContactModule? {
        return if (BriaGraph.settings.getBool(ESetting.FeatureGenband)) {
            // blockingFirst waits on the calling thread until the observable emits its first SIP
            // stack manager, and throws if the observable completes without emitting.
            val sipStackManager = SipStackManagerInstanceObservable.getObservable().blockingFirst()
            BriaGraph.registerForShutdown(
                    GenbandContactModule(BriaGraph.application,
                            BriaGraph.accounts, BriaGraph.sipBuddyPresenceController,
                            BriaGraph.networkModule, BriaGraph.buddies, sipStackManager, BriaGraph.buddyRequests), GenbandContactModuleShutdown)
        } else null
    }
}
