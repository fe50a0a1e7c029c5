/*
 * Routes the accounts code's logging to the common Log with every tag prefixed, so the tag
 * "MwiHandler" is logged as "Accounts.MwiHandler". getAccountInfo builds a multi-line text of an
 * account's settings, state and channel states, and logAccountInfo writes that text at debug
 * level.
 */
package com.lanvino.common.controller.accounts.core.utils;

import android.content.Context;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.Log;

/**
 * Logging of the accounts code, under one prefix so its lines can be picked out of the log.
 */
public class AccountsLog {

	/**
	 * Prepended to every tag by all the methods here, so changing it changes every accounts log
	 * tag.
	 */
	private static final String PREFIX = "Accounts.";

	public static void d(String tag, String message) {
		Log.d(PREFIX + tag, message);
	}

	public static void d(String tag, String message, Throwable throwable) {
		Log.d(PREFIX + tag, message, throwable);
	}

	public static void i(String tag, String message) {
		Log.i(PREFIX + tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(PREFIX + tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(PREFIX + tag, message);
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(PREFIX + tag, message, throwable);
	}

	public static void logAccountInfo(String tag, Account account, Context context) {
		d(tag, getAccountInfo(account, context));
	}

	/**
	 * A few lines describing the account: identity, type, enabled, state, each channel's state and
	 * the errors. The password is not part of it.
	 */
	public static String getAccountInfo(Account account, Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("Account ").append(account.getId()).append(" (").append(account.getStr(EAccountSetting.AccountName)).append(")\n");
		sb.append("Identifier: ").append(account.getIdentifier()).append('\n');
		sb.append("Type: ").append(account.getType()).append(", enabled: ").append(account.isEnabled())
				.append(", temporary: ").append(account.isTemporary()).append('\n');
		sb.append("State: ").append(account.getState()).append('\n');
		// One indented line per registration channel id, followed by the name its channel state
		// reports.
		for (RegistrationChannelId channelId : account.getChannels()) {
			sb.append("  ").append(channelId).append(": ")
					.append(account.getChannelState(channelId.getChannel(), channelId.getId()).getName()).append('\n');
		}
		// The error text needs a context to be resolved, so without one the error line is left out
		// even when an error is set.
		if (context != null && account.getError() != null) {
			sb.append("Error: ").append(account.getError().getCode()).append(' ')
					.append(account.getError().getMessage(context, account.getData())).append('\n');
		}
		return sb.toString();
	}
}
