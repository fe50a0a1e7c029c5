package com.lanvino.common.controller.billing;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app store's in-app billing service, which BillingCtrl talks to. No store can
 * be reached by this build: it describes no item, a purchase request starts nothing, and nothing
 * is paid until a test's own call to setPurchased says so.
 */
public final class StoreBillingStandIn {

	public interface Listener {
		/** The set of paid items has changed. */
		void onPurchasesUpdated();
	}

	private static final Set<String> sPurchased = ConcurrentHashMap.newKeySet();
	private static final CopyOnWriteArrayList<Listener> sListeners = new CopyOnWriteArrayList<>();

	private StoreBillingStandIn() {
	}

	public static boolean isAvailable() {
		return true;
	}

	/** Returns whether in-app billing is supported; the listener hears of purchase changes. */
	public static boolean connect(Listener listener) {
		sListeners.addIfAbsent(listener);
		return true;
	}

	public static void disconnect(Listener listener) {
		sListeners.remove(listener);
	}

	/** Product ids of the paid items, or null when the store cannot answer. */
	@Nullable
	public static Set<String> getPurchases() {
		// Never null here: always a fresh copy of the ids set through setPurchased.
		return new HashSet<>(sPurchased);
	}

	/** The store's description of the item, or null when it has none. */
	@Nullable
	public static BillingItemInfo getItemInfo(String productId) {
		return null;
	}

	/** Returns whether the store's purchase screen was started. */
	public static boolean launchPurchase(Context context, String productId, int requestCode) {
		return false;
	}

	/** For tests only. */
	public static void setPurchased(String productId, boolean purchased) {
		boolean changed = purchased ? sPurchased.add(productId) : sPurchased.remove(productId);
		if (changed) {
			for (Listener listener : sListeners) {
				listener.onPurchasesUpdated();
			}
		}
	}
}
