/*
 * Public push states, several of which share one general state; all report PublicPush as their
 * channel. Only getName tells apart states that map alike, since getState loses the difference.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.public_push;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the public push channel. The push account on the server is created (Created) before it is subscribed (Registered); server-side errors keep their own states.
 */
public enum EPublicPushRegistrationState implements IRegistrationChannelState {
	/**
	 * Deleted and Created both map to Unregistered, and CreationFailed maps to RegistrationFailed.
	 * Through getState, a failed creation therefore looks like a failed subscription.
	 */
	Deleted(ERegistrationState.Unregistered),
	Created(ERegistrationState.Unregistered),
	CreationFailed(ERegistrationState.RegistrationFailed),
	Registering(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	/**
	 * A server error after subscribing still counts as Registered; a server error on a failed
	 * subscription stays RegistrationFailed.
	 */
	RegisteredServerError(ERegistrationState.Registered),
	Unregistering(ERegistrationState.Unregistering),
	Unregistered(ERegistrationState.Unregistered),
	RegistrationFailed(ERegistrationState.RegistrationFailed),
	RegistrationFailedServerError(ERegistrationState.RegistrationFailed);

	private final ERegistrationState mState;

	EPublicPushRegistrationState(ERegistrationState state) {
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
		return ERegistrationChannel.PublicPush;
	}
}
