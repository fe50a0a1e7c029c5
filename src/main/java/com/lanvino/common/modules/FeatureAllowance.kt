/*
 * Feature check that allows every EFeature by always returning true.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.features.EFeature

internal object FeatureAllowance : (EFeature) -> Boolean {
    override fun invoke(it: EFeature) = true
}
