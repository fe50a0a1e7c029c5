/*
 * Static helper that forwards to StoreBillingStandIn.isAvailable; BillingCtrl uses it to gate
 * subscription licensing.
 */
package com.lanvino.common.controller.billing;

public class BillingUtils {

	/** True when the store's billing service is present on this device. */
	public static boolean isBillingAvailable() {
		return StoreBillingStandIn.isAvailable();
	}
}
