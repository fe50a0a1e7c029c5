/*
 * Gives each step of the proxied XMPP registration its coarse state and ties it to the XmppProxy
 * channel. The six Registering constants differ only in the cloud step they wait on, so a caller
 * using getState sees Registering until Registered or one of the two failures.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the XMPP channel run through the cloud JSON proxy; each waiting step of registration counts as registering.
 */
public enum EXmppProxyRegistrationState implements IRegistrationChannelState {
	Unregistered(ERegistrationState.Unregistered),
	RegisteringWaitingOnCloudConnector(ERegistrationState.Registering),
	RegisteringWaitingOnCloudAccountExistence(ERegistrationState.Registering),
	RegisteringWaitingForCloudAccountState(ERegistrationState.Registering),
	RegisteringWaitingOnCloudRosterExistence(ERegistrationState.Registering),
	RegisteringWaitingOnCloudVCardExistence(ERegistrationState.Registering),
	RegisteringWaitingForCloudAccountRegisteredStatus(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	/**
	 * The only unregistering step. Unlike the other channels' enums, this one has no Created or
	 * Deleted constant.
	 */
	UnregisteringWaitingForAccountStatus(ERegistrationState.Unregistering),
	/**
	 * Both failures read as RegistrationFailed; only the constant's name tells a cloud connection
	 * error from a failed cloud account registration.
	 */
	RegistrationFailedCloudConnectionError(ERegistrationState.RegistrationFailed),
	RegistrationFailedCloudAccountRegistrationFailed(ERegistrationState.RegistrationFailed);

	private final ERegistrationState mState;

	EXmppProxyRegistrationState(ERegistrationState state) {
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
		return ERegistrationChannel.XmppProxy;
	}
}
