/*
 * Creates buddy request handling from the context, settings, a feature check, accounts and
 * provisioning, and registers it with BuddyRequestsShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.ESetting
import android.content.Context

import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.settings.ISettingsReader

internal object BuddyRequestsProvider : () -> BuddyRequests {
    /**
     * FeatureAllowance is passed as the feature gate; because it answers true for each feature,
     * this gate blocks no feature.
     */
    override fun invoke() =
            BriaGraph.registerForShutdown(
                    BuddyRequests(BriaGraph.application as Context,
                            BriaGraph.settings as ISettingsReader<ESetting>,
                            FeatureAllowance,
                            BriaGraph.accounts,
                            BriaGraph.provisioning),
                    BuddyRequestsShutdown)
}
