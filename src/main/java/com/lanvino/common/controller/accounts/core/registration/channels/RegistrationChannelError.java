/*
 * Holds a channel error whose text is fixed at construction; nothing is looked up later.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;

import com.lanvino.common.controller.accounts.core.AccountData;

/**
 * Error of a registration channel: the channel, a code (the server's or the SDK's, -1 when there
 * is none) and a ready text.
 */
public class RegistrationChannelError implements IRegistrationChannelError {

	private final ERegistrationChannel mChannel;
	private final int mCode;
	private final String mMessage;

	public RegistrationChannelError(ERegistrationChannel channel, int code, String message) {
		mChannel = channel;
		mCode = code;
		mMessage = message;
	}

	@Override
	public ERegistrationChannel getChannel() {
		return mChannel;
	}

	@Override
	public int getCode() {
		return mCode;
	}

	@Override
	public String getMessage(Context context, AccountData accountData) {
		// Context and account data are ignored; the text given to the constructor comes back
		// unchanged, even when it is null.
		return mMessage;
	}

	/**
	 * Channel errors come from registration, not from an action on the account.
	 */
	@Override
	public EAccountErrorSource getSource() {
		return null;
	}
}
