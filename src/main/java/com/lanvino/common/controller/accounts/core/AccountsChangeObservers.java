/*
 * A fan-out list that is itself an IAccountsChangeObserver, so a single call reaches everyone.
 * Copy-on-write iteration walks a snapshot, so attaching or detaching during an event takes effect
 * from the next one. Attaching the same observer twice has no effect.
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The attached change observers; an event goes to each of them in the order they were attached.
 * An observer may detach itself while it is being called.
 */
class AccountsChangeObservers implements IAccountsChangeObserver {

	private final CopyOnWriteArrayList<IAccountsChangeObserver> mObservers = new CopyOnWriteArrayList<>();

	void attachObserver(@NonNull IAccountsChangeObserver observer) {
		mObservers.addIfAbsent(observer);
	}

	void detachObserver(@NonNull IAccountsChangeObserver observer) {
		mObservers.remove(observer);
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changes) {
		for (IAccountsChangeObserver observer : mObservers)
			observer.onAccountsChanged(changes);
	}
}
