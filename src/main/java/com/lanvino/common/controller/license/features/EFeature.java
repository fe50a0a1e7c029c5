/*
 * FeatureManager maps each constant to its enabling setting, its auto-buy setting and its store
 * billing item.
 */
package com.lanvino.common.controller.license.features;

/**
 * Features that are enabled per build and, unless bought automatically, bought in the store.
 */
public enum EFeature {
	IMPS,
	Video,
	AMRWB,
	G729
}
