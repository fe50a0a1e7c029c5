/*
 * Tracks what the store reports about EBillingItem products and tells IBillingCtrlObserver
 * instances about changes. onStartCtrl must run first: it connects, caches item descriptions and
 * reads paid items, then always sends onInitialisationFinished. restorePurchases reads paid items
 * again after every purchase screen result and every store update. It reports each item whose
 * state flipped, then onSubscriptionStateChanged if the overall subscription state flipped.
 * Problems are queued as BillingNotification for getPendingNotification to drain. mPurchased,
 * mItemInfo and mPendingNotifications are each guarded by their own monitor.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Keeps what the app store says about the items sold in it (EBillingItem): their descriptions and
 * which of them are paid. Purchases start from here; the store's record of paid items is the only
 * thing that makes an item purchased.
 */
public class BillingCtrl implements IBillingCtrlActions, StoreBillingStandIn.Listener {

	private static final String LOG_TAG = "BillingCtrl";
	/**
	 * Matched in handleActivityResult to recognise results of purchases launched by purchase.
	 */
	private static final int PURCHASE_REQUEST_CODE = 10001;
	/**
	 * SharedPreferences file that holds, for each ENotificationType name, whether that type is
	 * suppressed.
	 */
	private static final String SUPPRESSED_PREFS = "billing_notifications";

	@NonNull private final Context mContext;
	private final SyncObservableDelegate<IBillingCtrlObserver> mObservers = new SyncObservableDelegate<>();
	private final Set<EBillingItem> mPurchased = EnumSet.noneOf(EBillingItem.class);
	private final Map<EBillingItem, BillingItemInfo> mItemInfo = new EnumMap<>(EBillingItem.class);
	private final Queue<BillingNotification> mPendingNotifications = new LinkedList<>();
	/**
	 * Boxed so that null can mean the store was not yet asked; volatile so that readers on other
	 * threads see what onStartCtrl stored.
	 */
	@Nullable private volatile Boolean mBillingSupported;

	public BillingCtrl(@NonNull Context context) {
		mContext = context;
	}

	/** Connects to the store and reads item descriptions and paid items. */
	public void onStartCtrl() {
		boolean supported = StoreBillingStandIn.connect(this);
		mBillingSupported = supported;
		// Without billing, no descriptions or purchases are read, so getInfo returns null and
		// isPurchased returns false for every item, yet observers still get
		// onInitialisationFinished.
		if (!supported) {
			Log.w(LOG_TAG, "onStartCtrl - in-app billing not supported");
			addNotification(new BillingNotification(BillingNotification.ENotificationType.GoogleBillingNotSupported, null));
		} else {
			for (EBillingItem item : EBillingItem.values()) {
				BillingItemInfo info = StoreBillingStandIn.getItemInfo(item.name());
				// Items the store does not describe are left out of mItemInfo, so getInfo returns
				// null for them.
				if (info != null) {
					synchronized (mItemInfo) {
						mItemInfo.put(item, info);
					}
				}
			}
			restorePurchases();
		}
		notifyObservers(IBillingCtrlObserver::onInitialisationFinished);
	}

	public void destroy() {
		StoreBillingStandIn.disconnect(this);
	}

	public IObservable<IBillingCtrlObserver> getObservable() {
		return mObservers;
	}

	/** Null until onStartCtrl has asked the store. */
	@Nullable
	public Boolean isBillingSupported() {
		return mBillingSupported;
	}

	public boolean isSubscriptionLicensingEnabled() {
		return BillingUtils.isBillingAvailable()
				&& Settings.get(mContext).getBool(ESetting.FeatureSubscriptionLicensing);
	}

	@Nullable
	public BillingItemInfo getInfo(EBillingItem item) {
		synchronized (mItemInfo) {
			return mItemInfo.get(item);
		}
	}

	@Override
	public boolean isPurchased(EBillingItem item) {
		synchronized (mPurchased) {
			return mPurchased.contains(item);
		}
	}

	@Override
	public boolean isSubscribed() {
		return isPurchased(EBillingItem.SubscriptionLicenseMonthly) || isPurchased(EBillingItem.SubscriptionLicenseAnnual);
	}

	/** Opens the store's purchase screen; its result comes back through handleActivityResult. */
	public void purchase(EBillingItem item, Context context) {
		Log.d(LOG_TAG, "purchase " + item.name());
		// A false return is only logged: no notification is queued and no observer is told.
		if (!StoreBillingStandIn.launchPurchase(context, item.name(), PURCHASE_REQUEST_CODE)) {
			Log.w(LOG_TAG, "purchase - the store did not start the purchase of " + item.name());
		}
	}

	/**
	 * Takes the result of the store's purchase screen. Whatever the screen answered, the paid items
	 * are read again from the store.
	 *
	 * @return true if the request was a purchase started here
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE) {
			return false;
		}
		Log.d(LOG_TAG, "handleActivityResult - result " + resultCode);
		// resultCode and data are not inspected, so a cancelled screen also triggers a re-read,
		// which changes nothing if nothing new was paid.
		restorePurchases();
		return true;
	}

	/** Takes the next notification to show, or null; suppressed types are skipped. */
	@Nullable
	public BillingNotification getPendingNotification() {
		SharedPreferences suppressed = mContext.getSharedPreferences(SUPPRESSED_PREFS, Context.MODE_PRIVATE);
		synchronized (mPendingNotifications) {
			BillingNotification notification;
			// Polling removes each notification, so suppressed ones are dropped for good. With
			// [GoogleBillingNotSupported suppressed, GoogleCouldNotRestoreTransactions], the first
			// is discarded and the second is returned.
			while ((notification = mPendingNotifications.poll()) != null) {
				if (!suppressed.getBoolean(notification.getNotificationType().name(), false)) {
					return notification;
				}
			}
		}
		return null;
	}

	public void suppressNotifications(BillingNotification.ENotificationType type, boolean suppress) {
		// apply writes to disk asynchronously, but the in-memory preferences, and so
		// getPendingNotification, see the new value at once.
		mContext.getSharedPreferences(SUPPRESSED_PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(type.name(), suppress).apply();
	}

	// StoreBillingStandIn.Listener

	@Override
	public void onPurchasesUpdated() {
		restorePurchases();
	}

	private void restorePurchases() {
		Set<String> paid = StoreBillingStandIn.getPurchases();
		// A null answer leaves mPurchased as it was, so purchases known earlier still count until
		// the store answers again.
		if (paid == null) {
			Log.w(LOG_TAG, "restorePurchases - the store could not answer");
			addNotification(new BillingNotification(BillingNotification.ENotificationType.GoogleCouldNotRestoreTransactions, null));
			return;
		}

		// Read before the loop so that changes to either subscription item in this pass are
		// compared against the earlier state.
		boolean wasSubscribed = isSubscribed();
		for (final EBillingItem item : EBillingItem.values()) {
			final boolean isPurchased = paid.contains(item.name());
			boolean changed;
			synchronized (mPurchased) {
				// add and remove return whether the set changed, so only real transitions are
				// reported; an item that was paid and is still paid fires nothing.
				changed = isPurchased ? mPurchased.add(item) : mPurchased.remove(item);
			}
			if (changed) {
				Log.d(LOG_TAG, item.name() + " purchased = " + isPurchased);
				// Called after the mPurchased lock is released, so callbacks never run while
				// holding it.
				notifyObservers(observer -> observer.onItemPurchasedStateChange(item, isPurchased));
			}
		}

		boolean subscribed = isSubscribed();
		if (subscribed) {
			// Only ever set to true here, so a lapsed subscription leaves it set.
			Settings.get(mContext).set(ESetting.BillingWasSubscribed, true);
		}
		if (subscribed != wasSubscribed) {
			notifyObservers(IBillingCtrlObserver::onSubscriptionStateChanged);
		}
	}

	private void addNotification(BillingNotification notification) {
		synchronized (mPendingNotifications) {
			mPendingNotifications.add(notification);
		}
		// Observers are told after the queue lock is released; they fetch the notification
		// themselves through getPendingNotification.
		notifyObservers(IBillingCtrlObserver::onBillingNotificationPending);
	}

	private void notifyObservers(final INotificationAction<IBillingCtrlObserver> action) {
		mObservers.notifyObservers(action);
	}
}
