/*
 * Immutable value holding a store item's title, description, price text and whether it is a
 * one-off InApp item or a Subscription; BillingCtrl caches one for each EBillingItem the store
 * describes.
 */
package com.lanvino.common.controller.billing;

/**
 * An item as the store describes it, in the user's language and currency.
 */
public class BillingItemInfo {

	public enum EType {
		InApp,
		Subscription
	}

	private final String mTitle;
	private final String mDescription;
	private final String mPrice;
	private final EType mType;

	public BillingItemInfo(String title, String description, String price, EType type) {
		mTitle = title;
		mDescription = description;
		mPrice = price;
		mType = type;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	public EType getType() {
		return mType;
	}
}
