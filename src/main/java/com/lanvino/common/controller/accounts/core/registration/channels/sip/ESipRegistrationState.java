/*
 * Gives every SIP channel state its coarse registration state and ties it to the Sip channel.
 * getName returns the constant's own name, so renaming a constant changes the name the channel
 * reports.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the SIP channel. Created and Deleted follow the SDK account; RegisteredOutboundOnly counts as registered.
 */
public enum ESipRegistrationState implements IRegistrationChannelState {
	Created(ERegistrationState.Unregistered),
	Registering(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	RegisteredOutboundOnly(ERegistrationState.Registered),
	Unregistering(ERegistrationState.Unregistering),
	Unregistered(ERegistrationState.Unregistered),
	/**
	 * Created, Unregistered, UnregisteredByRegevent and Deleted all share coarse Unregistered, so
	 * a caller using getState cannot tell them apart and must compare the constants themselves.
	 */
	UnregisteredByRegevent(ERegistrationState.Unregistered),
	RegistrationFailed(ERegistrationState.RegistrationFailed),
	Deleted(ERegistrationState.Unregistered);

	private final ERegistrationState mState;

	ESipRegistrationState(ERegistrationState state) {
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
		return ERegistrationChannel.Sip;
	}
}
