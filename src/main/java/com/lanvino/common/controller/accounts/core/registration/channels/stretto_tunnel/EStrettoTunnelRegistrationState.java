/*
 * Maps each tunnel channel state to its coarse registration state and ties it to the StrettoTunnel
 * channel. The names match ESipRegistrationState except for RegisteredOutboundOnly and
 * UnregisteredByRegevent, because the tunnel channel converts SIP states by name with valueOf;
 * renaming or removing a constant here breaks that conversion.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of a Stretto tunnel channel, one per tunnelled call session.
 */
public enum EStrettoTunnelRegistrationState implements IRegistrationChannelState {
	Created(ERegistrationState.Unregistered),
	Registering(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	Unregistering(ERegistrationState.Unregistering),
	Unregistered(ERegistrationState.Unregistered),
	RegistrationFailed(ERegistrationState.RegistrationFailed),
	Deleted(ERegistrationState.Unregistered);

	private final ERegistrationState mState;

	EStrettoTunnelRegistrationState(ERegistrationState state) {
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
		return ERegistrationChannel.StrettoTunnel;
	}
}
