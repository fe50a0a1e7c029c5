/*
 * Drives the subscription purchase page: it shows the monthly and yearly prices, starts a purchase
 * through the billing controller and tells its view when the app is licensed. The licensed state
 * comes from the license controller, and billing events only trigger a fresh check of it. The
 * observer is attached on subscribe and detached on unsubscribe. SUBSCRIBED can fire on subscribe,
 * on a purchase change or on a buy request made while already licensed, so the view may receive it
 * more than once.
 */
package com.lanvino.voip.ui.wizard.presenters;

import android.content.Context;
import android.support.annotation.MainThread;

import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.BillingItemInfo;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public class SubscriptionPresenter extends AbstractPresenter {
	
	private static final String TAG = "SubscriptionPresenter";
	
	private BillingCtrl getBillingCtrl() {
		return BriaGraph.INSTANCE.getBillingCtrl();
	}
	
	private LicenseController getLicenseController() {
		return BriaGraph.INSTANCE.getLicenseController();
	}
	
	/**
	 * The only event this presenter fires, sent whenever isSubscribed is found true.
	 */
	public enum Events implements IPresenterEventTypeEnum {
		SUBSCRIBED
		
	}
	
	@MainThread
	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		
		// Attaching first and then checking means a license the user already holds is reported at
		// once, while later purchase changes arrive through the observer.
		getBillingCtrl().getObservable().attachWeakObserver(mBillingCtrlObserver);
		if (isSubscribed()) {
			firePresenterEvent(Events.SUBSCRIBED);
		}
	}
	
	@MainThread
	@Override
	protected void onUnsubscribe() {
		// Detaches the same instance that onSubscribe attached, and does so before the framework
		// teardown in super.
		getBillingCtrl().getObservable().detachObserver(mBillingCtrlObserver);
		
		super.onUnsubscribe();
	}
	
	/**
	 * Kept in a field so the instance stays reachable while the billing controller holds it only
	 * weakly, and so detach receives the same object that was attached.
	 */
	private IBillingCtrlObserver mBillingCtrlObserver = new IBillingCtrlObserver() {
		@Override
		public void onSubscriptionStateChanged() {
		}
		
		@Override
		public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased) {
			// The item and its purchased flag are ignored. Any purchase change leads to a fresh
			// license check, and SUBSCRIBED fires only if that check passes.
			if (isSubscribed()) {
				firePresenterEvent(Events.SUBSCRIBED);
			}
		}
		
		@Override
		public void onInitialisationFinished() {
		}
		
		@Override
		public void onBillingNotificationPending() {
		}
	};
	
	public String getPriceMonthly() {
		// This literal is returned when subscription licensing is disabled or the billing
		// controller has no info for the item, so the page always has a price to show.
		String defaultPrice = "$0.99";
		if (getBillingCtrl().isSubscriptionLicensingEnabled()) {
			
			final BillingItemInfo info = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseMonthly);
			if (info != null ) {
				return info.getPrice();
			} else {
				Log.w(TAG, "Could not retrieve item info for item: SubscriptionLicenseMonthly");
			}
		}
		
		return defaultPrice;
	}
	
	public String getPriceYearly() {
		// Follows the same fallback rule as the monthly price, but looks up the annual item.
		String defaultPrice = "$9.99";
		if (getBillingCtrl().isSubscriptionLicensingEnabled()) {
			
			final BillingItemInfo info = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseAnnual);
			if (info != null ) {
				return info.getPrice();
			} else {
				Log.w(TAG, "Could not retrieve item info for item: SubscriptionLicenseAnnual");
			}
		}
		
		return defaultPrice;
	}
	
	public void subscribeMonthly(Context context) {
		// When the app is already licensed, no purchase starts and SUBSCRIBED fires at once so the
		// page can move on. Otherwise the context is handed to the billing controller for the
		// purchase flow.
		if (!isSubscribed()) {
			
			getBillingCtrl().purchase(EBillingItem.SubscriptionLicenseMonthly, context);
		} else {
			firePresenterEvent(Events.SUBSCRIBED);
		}
	}
	
	public void subscribeYearly(Context context) {
		if (!isSubscribed()) {
			
			getBillingCtrl().purchase(EBillingItem.SubscriptionLicenseAnnual, context);
		} else {
			firePresenterEvent(Events.SUBSCRIBED);
		}
	}
	
	/**
	 * Asks the license controller rather than billing, so a license obtained by any route counts
	 * as subscribed.
	 */
	public boolean isSubscribed() {
		return getLicenseController().isLicensed();
	}
}
