/*
 * Gives the base license type of the app. The context is not consulted and the result is always
 * eAndroidMarket, which FeatureManager compares against eFree and eTrial.
 */
package com.lanvino.common.controller.license;

import android.content.Context;
import android.support.annotation.NonNull;

public class LicenseUtil {

	/**
	 * This application is sold through the app store, so its base license is the store's one:
	 * LicenseController.isLicensed then asks the store's licensing service through
	 * AmlLicenseContoller.
	 */
	@NonNull
	public static EBaseLicenseType getAppBaseLicenseType(@NonNull Context context) {
		return EBaseLicenseType.eAndroidMarket;
	}
}
