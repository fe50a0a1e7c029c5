/*
 * Observes a single account. It mirrors the three callbacks of IRegistrationManagerObserver with
 * the Account added, so one listener can tell which account an event concerns.
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.Set;

/**
 * Receives the events of one account's registration.
 */
public interface IAccountObserver {
	/**
	 * updatedSettings lists only the settings that changed, the same set a registration manager
	 * passes upward.
	 */
	void onUpdateRequested(Account account, Set<EAccountSetting> updatedSettings);

	void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state);

	void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state);
}
