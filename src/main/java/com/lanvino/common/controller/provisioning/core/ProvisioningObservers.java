/*
 * Fans each provisioning callback out to every attached observer, itself standing in as a single
 * observer.
 */
package com.lanvino.common.controller.provisioning.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The attached provisioning observers, called in the order they were attached.
 */
class ProvisioningObservers implements IProvisioningObserver {

	/**
	 * Copy-on-write, so each loop walks a snapshot. Observers may attach or detach during a
	 * callback without breaking the loop, and the change applies from the next notification.
	 */
	private final CopyOnWriteArrayList<IProvisioningObserver> mObservers = new CopyOnWriteArrayList<>();

	void attachObserver(IProvisioningObserver observer) {
		// An observer attached twice still gets one callback.
		mObservers.addIfAbsent(observer);
	}

	void detachObserver(IProvisioningObserver observer) {
		mObservers.remove(observer);
	}

	@Override
	public void onProvisioningStateChanged() {
		for (IProvisioningObserver observer : mObservers)
			observer.onProvisioningStateChanged();
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		for (IProvisioningObserver observer : mObservers)
			observer.onProvisioningError(error);
	}
}
