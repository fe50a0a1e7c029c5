/*
 * Answers feature questions for the license controller. isAvailable reads the build's enabling
 * setting, and check adds the licensing step on top of it. A feature passes check when it is
 * available and, in addition, the base license from LicenseUtil is free or trial, its auto-buy
 * setting is on, or the billing controller reports its item as purchased. Nothing is cached, so a
 * purchase counts as soon as the billing controller reports it.
 */
package com.lanvino.common.controller.license.features;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

/**
 * Decides whether a premium feature may be used: the build's settings must enable it, and then
 * a free or trial build, an auto-buy setting or a store purchase of the feature licenses it.
 */
public class FeatureManager {

	private Settings mSettings;
	private IBillingCtrlActions mBillingCtrl;
	@NonNull private final Context mContext;

	public FeatureManager(Settings settings, IBillingCtrlActions billingCtrl, @NonNull Context context) {
		mSettings = settings;
		mBillingCtrl = billingCtrl;
		mContext = context;
	}

	public boolean isAvailable(@NonNull EFeature feature) {
		switch (feature) {
			case IMPS:  return mSettings.getBool(ESetting.FeatureImps);
			case Video: return mSettings.getBool(ESetting.FeatureVideo);
			case AMRWB: return mSettings.getBool(ESetting.FeatureAmrwb);
			case G729:  return mSettings.getBool(ESetting.FeatureG729);
		}
		// Reached only by an EFeature constant that has no case above; such a feature is never
		// available.
		return false;
	}

	public boolean check(@NonNull EFeature feature) {
		if (!isAvailable(feature)) {
			return false;
		}

		EBaseLicenseType licenseType = LicenseUtil.getAppBaseLicenseType(mContext);
		if (licenseType == EBaseLicenseType.eFree || licenseType == EBaseLicenseType.eTrial) {
			return true;
		}

		switch (feature) {
			case IMPS:
				// The auto-buy setting is read first, so the billing controller is not asked when
				// that setting is on.
				return mSettings.getBool(ESetting.FeatureAutoBuyImps) || mBillingCtrl.isPurchased(EBillingItem.IMPSFeature);
			case Video:
				return mSettings.getBool(ESetting.FeatureAutoBuyVideo) || mBillingCtrl.isPurchased(EBillingItem.VideoFeature);
			case AMRWB:
				return mSettings.getBool(ESetting.FeatureAutoBuyAmrwb) || mBillingCtrl.isPurchased(EBillingItem.AMRWBCodec);
			case G729:
				return mSettings.getBool(ESetting.FeatureAutoBuyG729) || mBillingCtrl.isPurchased(EBillingItem.G729Codec);
		}
		return false;
	}

	/** Drops the controllers it was given; the manager is not used after this. */
	public void destroy() {
		mSettings = null;
		mBillingCtrl = null;
	}
}
