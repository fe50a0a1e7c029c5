/*
 * Base license types, each with a display string that differs from its constant name; for example,
 * eAndroidMarket reads "Android Market".
 */
package com.lanvino.common.controller.license;

/**
 * The base license a build is sold under. It decides how LicenseController.isLicensed answers:
 * free and trial builds are licensed by themselves, an app-store build asks the store.
 */
public enum EBaseLicenseType {
	eFree("Free"),
	eTrial("Trial"),
	eAndroidMarket("Android Market");

	/**
	 * Set once in the constructor, so each constant's string is fixed.
	 */
	private final String mLicenseTypeString;

	EBaseLicenseType(String licenseTypeString) {
		mLicenseTypeString = licenseTypeString;
	}

	/** Readable name, shown in About and written to logs and snapshots. */
	public String getLicenseTypeString() {
		return mLicenseTypeString;
	}
}
