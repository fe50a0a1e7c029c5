/*
 * Checks FeatureManager against real settings and a started BillingCtrl whose purchases are set
 * through a static store switch. A feature must first be enabled in settings, as isAvailable
 * reports. check then also needs either a purchase of its billing item or the feature's auto-buy
 * setting. The purchase flag and the settings singleton outlive a test, so both are reset
 * afterwards.
 */
package com.lanvino.common.controller.license.features;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.StoreBillingStandIn;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeatureManagerTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		StoreBillingStandIn.setPurchased(EBillingItem.IMPSFeature.name(), false);
		Settings.get(mContext).destroy();
	}

	@Test
	public void anEnabledFeatureIsUsableOnlyWhenBoughtOrAutoBought() {
		Settings settings = Settings.get(mContext);
		BillingCtrl billingCtrl = new BillingCtrl(mContext);
		// The billing controller is started before the feature manager is built and is destroyed
		// at the end of the test.
		billingCtrl.onStartCtrl();
		FeatureManager featureManager = new FeatureManager(settings, billingCtrl, mContext);

		assertTrue(featureManager.isAvailable(EFeature.IMPS));
		// IMPS is enabled in these settings but not yet bought, so it is available yet not usable.
		assertFalse(featureManager.check(EFeature.IMPS));

		StoreBillingStandIn.setPurchased(EBillingItem.IMPSFeature.name(), true);
		// Marking the IMPS billing item as bought is enough; Video, with no purchase, still fails.
		assertTrue(featureManager.check(EFeature.IMPS));
		assertFalse(featureManager.check(EFeature.Video));

		settings.set(ESetting.FeatureAutoBuyVideo, true);
		// Video was never bought; turning on its auto-buy setting alone lets check pass.
		assertTrue(featureManager.check(EFeature.Video));

		// A feature the build does not enable is never usable.
		settings.set(ESetting.FeatureVideo, false);
		assertFalse(featureManager.isAvailable(EFeature.Video));
		// Switching the feature off wins over the auto-buy setting still set above.
		assertFalse(featureManager.check(EFeature.Video));
		billingCtrl.destroy();
	}
}
