/*
 * Carries the same two state callbacks as IAccountObserver. It is attached once through
 * IAccounts.attachStateObserver and then hears every account, so each call names the account it
 * concerns.
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * Receives the registration state changes of all accounts.
 */
public interface IAccountsStateObserver {
	void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state);

	/**
	 * Fires for a single channel, while onStateChanged carries the overall state that the channel
	 * states combine into.
	 */
	void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state);
}
