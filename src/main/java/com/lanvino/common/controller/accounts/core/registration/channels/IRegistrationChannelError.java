/*
 * Account error that also names the registration channel that raised it.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.IAccountError;

/**
 * An account error raised by one registration channel.
 */
public interface IRegistrationChannelError extends IAccountError {
	ERegistrationChannel getChannel();
}
