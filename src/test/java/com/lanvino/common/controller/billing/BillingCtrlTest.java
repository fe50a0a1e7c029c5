/*
 * Exercises BillingCtrl against purchase state set through StoreBillingStandIn and the Settings
 * singleton. In setUp the observer is attached before onStartCtrl, so it is in place before the
 * controller starts. tearDown destroys the controller, clears every item's purchase flag and
 * destroys Settings, so no purchase or setting carries into the next test.
 */
package com.lanvino.common.controller.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingCtrlTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Records each observer callback as item=state or as subscription, in arrival order, for the
	 * ordered string check in the second test.
	 */
	private final List<String> mEvents = new ArrayList<>();
	private final IBillingCtrlObserver mObserver = new BillingObserverAdapter() {
		@Override
		public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased) {
			mEvents.add(item + "=" + isPurchased);
		}

		@Override
		public void onSubscriptionStateChanged() {
			mEvents.add("subscription");
		}
	};
	private BillingCtrl mBillingCtrl;

	@Before
	public void setUp() {
		mBillingCtrl = new BillingCtrl(mContext);
		mBillingCtrl.getObservable().attachWeakObserver(mObserver);
		mBillingCtrl.onStartCtrl();
	}

	@After
	public void tearDown() {
		mBillingCtrl.destroy();
		for (EBillingItem item : EBillingItem.values()) {
			StoreBillingStandIn.setPurchased(item.name(), false);
		}
		Settings.get(mContext).destroy();
	}

	@Test
	public void nothingIsPaidThroughTheStore() {
		assertTrue(mBillingCtrl.isBillingSupported());
		// A purchase request while nothing is marked purchased changes no item's state and fires
		// no event.
		mBillingCtrl.purchase(EBillingItem.SubscriptionLicenseMonthly, mContext);
		for (EBillingItem item : EBillingItem.values()) {
			assertFalse(mBillingCtrl.isPurchased(item));
		}
		assertFalse(mBillingCtrl.isSubscribed());
		assertNull(mBillingCtrl.getPendingNotification());
		assertTrue(mEvents.isEmpty());
		// Results of other screens are left to the presenters.
		assertFalse(mBillingCtrl.handleActivityResult(1, 0, null));
	}

	@Test
	public void paidSubscriptionIsSubscribedAndRemembered() {
		Settings settings = Settings.get(mContext);
		// Subscription licensing is off until FeatureSubscriptionLicensing is set, and the check
		// reflects the setting straight away.
		assertFalse(mBillingCtrl.isSubscriptionLicensingEnabled());
		settings.set(ESetting.FeatureSubscriptionLicensing, true);
		assertTrue(mBillingCtrl.isSubscriptionLicensingEnabled());

		// Marking the annual item purchased makes isSubscribed true and sets BillingWasSubscribed.
		StoreBillingStandIn.setPurchased(EBillingItem.SubscriptionLicenseAnnual.name(), true);
		assertTrue(mBillingCtrl.isSubscribed());
		assertTrue(settings.getBool(ESetting.BillingWasSubscribed));

		// Clearing the purchase ends the subscription, but BillingWasSubscribed stays true, so it
		// records that a subscription once existed.
		StoreBillingStandIn.setPurchased(EBillingItem.SubscriptionLicenseAnnual.name(), false);
		assertFalse(mBillingCtrl.isSubscribed());
		assertTrue(settings.getBool(ESetting.BillingWasSubscribed));

		// Each purchase change fires the item callback first and then the subscription callback,
		// which gives four events for two changes.
		assertEquals("[SubscriptionLicenseAnnual=true, subscription, SubscriptionLicenseAnnual=false, subscription]",
				mEvents.toString());
	}
}
