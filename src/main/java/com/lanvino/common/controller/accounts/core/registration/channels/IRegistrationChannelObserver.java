/*
 * Callbacks a channel uses toward its registration manager. Each passes the channel and the
 * request context that led to the event.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;

/**
 * Receives a channel's state changes and its destruction; the registration manager implements it.
 */
public interface IRegistrationChannelObserver {
	void onStateChanged(AbstractRegistrationChannel channel, RegistrationRequestContext requestContext);

	void onDestroyed(AbstractRegistrationChannel channel, RegistrationRequestContext requestContext);
}
