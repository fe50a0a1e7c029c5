/*
 * Creates a billing controller from the application context and registers it with
 * BillingCtrlDestroyer for shutdown.
 */
package com.lanvino.common.modules

import android.content.Context

import com.lanvino.common.controller.billing.BillingCtrl

internal object BillingCtrlProvider : () -> BillingCtrl {
    override fun invoke() =
            BriaGraph.registerForShutdown(
                    BillingCtrl(BriaGraph.application as Context), BillingCtrlDestroyer)
}
