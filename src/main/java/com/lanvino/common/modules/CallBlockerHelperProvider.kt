/*
 * Creates a call blocking helper that reads the graph's settings, a new one on each call.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.CallBlockingHelper

internal object CallBlockerHelperProvider : () -> CallBlockingHelper {
    override fun invoke() = CallBlockingHelper(BriaGraph.settings)
}
