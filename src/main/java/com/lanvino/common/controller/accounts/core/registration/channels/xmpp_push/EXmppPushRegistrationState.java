/*
 * Maps each step of the XMPP push channel's registration to the general registration state. Code
 * that handles every channel alike sees only ERegistrationState, while this channel keeps finer
 * steps. Both waiting steps of registering report Registering, and getChannel always answers
 * XmppPush.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the XMPP push channel.
 */
public enum EXmppPushRegistrationState implements IRegistrationChannelState {
	Unregistered(ERegistrationState.Unregistered),
	RegisteringWaitingOnCloudConnector(ERegistrationState.Registering),
	RegisteringWaitingOnEndpointId(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	UnregisteringWaitingOnCloudConnector(ERegistrationState.Unregistering),
	RegistrationFailed(ERegistrationState.RegistrationFailed);

	private final ERegistrationState mState;

	EXmppPushRegistrationState(ERegistrationState state) {
		mState = state;
	}

	@Override
	public ERegistrationState getState() {
		return mState;
	}

	/**
	 * The constant's own name, such as RegisteringWaitingOnEndpointId, which is the text
	 * AccountsLog.getAccountInfo prints for a channel's state.
	 */
	@Override
	public String getName() {
		return name();
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.XmppPush;
	}
}
