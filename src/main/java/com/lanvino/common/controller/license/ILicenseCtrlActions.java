/*
 * Declares what a license controller answers: whether the app as a whole is licensed and, per
 * EFeature, whether a feature is built in and may be used.
 */
package com.lanvino.common.controller.license;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.license.features.EFeature;

public interface ILicenseCtrlActions {

	boolean isLicensed();

	/** True when the feature is enabled for this build and licensed for use. */
	boolean checkFeature(@NonNull EFeature feature);

	/** True when the feature is enabled for this build, whether it is licensed or not. */
	boolean isFeatureAvailable(@NonNull EFeature feature);
}
