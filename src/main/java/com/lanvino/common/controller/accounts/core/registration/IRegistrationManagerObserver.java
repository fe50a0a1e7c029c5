/*
 * Links one account's registration manager to the level above. The manager reports overall and
 * per-channel state and asks for settings to be saved, without naming the account.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.Set;

/**
 * Receives the events of one account's registration manager.
 */
public interface IRegistrationManagerObserver {
	/**
	 * The account-level observers receive these same calls with the Account added.
	 */
	void onStateChanged(@NonNull ERegistrationState state);

	void onChannelStateChanged(@NonNull RegistrationChannelId channelId, @NonNull IRegistrationChannelState channelState);

	/**
	 * Asks for the listed account settings, already changed in the account data, to be stored.
	 */
	void onUpdateRequested(Set<EAccountSetting> updatedSettings);
}
