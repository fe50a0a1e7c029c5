/*
 * Reads settings and license state through BriaGraph on each call and holds nothing itself.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph

/** The own presence status can be changed only when IM/presence is switched on and licensed. */
class PresenceStatusChangeEnabledProvider {

    fun isPresenceStatusChangeEnabled(): Boolean =
            BriaGraph.settings.getBool(ESetting.FeatureImps)
                    && BriaGraph.licenseController.checkFeature(EFeature.IMPS)
}
