/*
 * Fans out MWI count changes. The class is itself an IMwiObserver, so one call to
 * onMwiCountChanged reaches every attached observer.
 */
package com.lanvino.common.controller.accounts.core.mwi;

import com.lanvino.common.controller.accounts.core.Account;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The attached MWI observers, called in the order they were attached.
 */
class MwiObservers implements IMwiObserver {

	/**
	 * A notification walks a snapshot of this copy-on-write list, so observers may attach or
	 * detach during a callback without breaking the loop.
	 */
	private final CopyOnWriteArrayList<IMwiObserver> mObservers = new CopyOnWriteArrayList<>();

	void attachObserver(IMwiObserver observer) {
		// addIfAbsent keeps one entry per observer, so attaching twice still gives one call per
		// change.
		mObservers.addIfAbsent(observer);
	}

	void detachObserver(IMwiObserver observer) {
		mObservers.remove(observer);
	}

	@Override
	public void onMwiCountChanged(Account account) {
		for (IMwiObserver observer : mObservers)
			observer.onMwiCountChanged(account);
	}
}
