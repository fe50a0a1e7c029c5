/*
 * Builds a new ActivityResolver on each call from the graph's settings, provisioning and phone
 * controller.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.activities.ActivityResolver

internal object ActivityResolverProvider : () -> ActivityResolver {
    /**
     * Settings are cast to a reader keyed by ESetting, which fails if the graph's settings object
     * lacks that type.
     */
    override fun invoke() =
            ActivityResolver((BriaGraph.settings as ISettingsReader<ESetting>), BriaGraph.provisioning, BriaGraph.phoneCtrl)
}
