/*
 * Lists the products; renaming a constant changes the id sent to the store and the key matched
 * against its purchases.
 */
package com.lanvino.common.controller.billing;

/**
 * Items sold in the app store. The name of each is its product id in the store.
 */
public enum EBillingItem {
	G729Codec,
	AMRWBCodec,
	IMPSFeature,
	BroadWorksFeature,
	VideoFeature,
	SubscriptionLicenseMonthly,
	SubscriptionLicenseAnnual
}
