/*
 * Maps each state of the remote sync connection onto the shared coarse registration state, so code
 * that only needs the coarse state can treat this channel like the others.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the remote sync connection of an SMS API account.
 */
public enum ERemoteSyncRegistrationState implements IRegistrationChannelState {
	Disconnected(ERegistrationState.Unregistered),
	Connecting(ERegistrationState.Registering),
	Connected(ERegistrationState.Registered),
	/**
	 * A failed connection reads as RegistrationFailed rather than Unregistered, so callers can
	 * tell it apart from a plain disconnect.
	 */
	ConnectionFailed(ERegistrationState.RegistrationFailed);

	private final ERegistrationState mState;

	ERemoteSyncRegistrationState(ERegistrationState state) {
		mState = state;
	}

	@Override
	public ERegistrationState getState() {
		return mState;
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.RemoteSync;
	}
}
