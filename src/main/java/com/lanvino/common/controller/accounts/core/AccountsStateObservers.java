/*
 * The same fan-out as AccountsChangeObservers, for registration events. Each account state change
 * and each channel state change goes to every observer that was attached when the event started.
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The attached state observers; an event goes to each of them in the order they were attached.
 * An observer may detach itself while it is being called.
 */
class AccountsStateObservers implements IAccountsStateObserver {

	private final CopyOnWriteArrayList<IAccountsStateObserver> mObservers = new CopyOnWriteArrayList<>();

	void attachObserver(@NonNull IAccountsStateObserver observer) {
		// addIfAbsent compares with equals, so an observer attached twice still gets each event
		// only once.
		mObservers.addIfAbsent(observer);
	}

	void detachObserver(@NonNull IAccountsStateObserver observer) {
		// Removes the first match only, which is the only copy, since attaching never adds
		// duplicates.
		mObservers.remove(observer);
	}

	@Override
	public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
		// Iterates a snapshot, so an observer attached during this call does not receive the
		// current event.
		for (IAccountsStateObserver observer : mObservers)
			observer.onStateChanged(account, state);
	}

	@Override
	public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state) {
		for (IAccountsStateObserver observer : mObservers)
			observer.onChannelStateChanged(account, channelId, state);
	}
}
