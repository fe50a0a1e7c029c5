/*
 * Legacy push states, each tied one-to-one to the general registration state of the same name. All
 * of them report LegacyPush as their channel.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.legacy_push;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the legacy push channel.
 */
public enum ELegacyPushRegistrationState implements IRegistrationChannelState {
	Registering(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	Unregistering(ERegistrationState.Unregistering),
	Unregistered(ERegistrationState.Unregistered),
	RegistrationFailed(ERegistrationState.RegistrationFailed);

	/**
	 * The general state is fixed per constant when the enum loads.
	 */
	private final ERegistrationState mState;

	ELegacyPushRegistrationState(ERegistrationState state) {
		mState = state;
	}

	@Override
	public ERegistrationState getState() {
		return mState;
	}

	@Override
	public String getName() {
		// Returns the constant's name, so renaming a constant changes the text callers receive.
		return name();
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.LegacyPush;
	}
}
