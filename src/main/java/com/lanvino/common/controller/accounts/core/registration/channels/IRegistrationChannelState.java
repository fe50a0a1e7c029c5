/*
 * Common view over each channel's own state enum, so code can handle any channel's state through
 * its general ERegistrationState and its channel.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

/**
 * A state of one registration channel. Each channel has its own enum of states; each of them maps
 * onto a general registration state.
 */
public interface IRegistrationChannelState {
	ERegistrationState getState();

	String getName();

	ERegistrationChannel getChannel();
}
