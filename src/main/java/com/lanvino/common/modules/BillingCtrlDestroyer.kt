/*
 * Cleanup hook that calls destroy on a billing controller.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.billing.BillingCtrl

internal object BillingCtrlDestroyer : (BillingCtrl) -> Unit {
    override fun invoke(obj: BillingCtrl) { obj.destroy() }
}
