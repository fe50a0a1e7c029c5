/*
 * Callbacks fired by BillingCtrl. onItemPurchasedStateChange comes once for each item whose paid
 * state flipped, before any onSubscriptionStateChanged from the same re-read.
 */
package com.lanvino.common.controller.billing;

public interface IBillingCtrlObserver {

	/** The store has answered the first time: item info and purchases are known. */
	void onInitialisationFinished();

	void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased);

	/** A subscription was paid or has lapsed. */
	void onSubscriptionStateChanged();

	/** A billing notification waits to be shown (BillingCtrl.getPendingNotification). */
	void onBillingNotificationPending();
}
