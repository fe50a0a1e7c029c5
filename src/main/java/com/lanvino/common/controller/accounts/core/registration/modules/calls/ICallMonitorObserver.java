/*
 * Callbacks of a call monitor: one for when no call of the account is left, and one naming the
 * registration channel whose calls have all ended.
 */
package com.lanvino.common.controller.accounts.core.registration.modules.calls;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;

/**
 * Told when the calls of one channel, or of the whole account, have all ended.
 */
public interface ICallMonitorObserver {
	void onAllCallsEnded();

	void onAllCallsEndedForChannel(AbstractRegistrationManager.RegistrationChannelId channelId);
}
