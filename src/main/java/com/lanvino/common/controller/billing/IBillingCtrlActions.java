/*
 * Read-only purchase queries that BillingCtrl answers from its cached set of paid items.
 */
package com.lanvino.common.controller.billing;

public interface IBillingCtrlActions {

	boolean isPurchased(EBillingItem item);

	/** True while one of the subscription licenses is paid. */
	boolean isSubscribed();
}
