/*
 * Shutdown hook that GenericAnalyticsControllerInitializer pairs with the controller; it calls
 * destroy on the given instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController

internal object GenericAnalyticsControllerShutdown : (GenericAnalyticsController) -> Unit {
    override fun invoke(controller: GenericAnalyticsController) {
        controller.destroy()
    }
}
