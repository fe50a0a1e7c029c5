/*
 * Implements every IBillingCtrlObserver callback as a no-op, so a subclass overrides only the
 * callbacks it cares about and ignores the rest.
 */
package com.lanvino.common.controller.billing;

/**
 * Empty IBillingCtrlObserver, for observers that handle only some of the callbacks.
 */
public class BillingObserverAdapter implements IBillingCtrlObserver {

	@Override
	public void onInitialisationFinished() {
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased) {
	}

	@Override
	public void onSubscriptionStateChanged() {
	}

	@Override
	public void onBillingNotificationPending() {
	}
}
