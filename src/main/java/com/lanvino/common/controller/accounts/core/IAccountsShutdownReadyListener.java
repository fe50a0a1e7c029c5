/*
 * Callback handed to IAccounts.prepareShutdown, for when the accounts were not ready at once.
 */
package com.lanvino.common.controller.accounts.core;

/**
 * Told once every account has finished what it does before the application shuts down.
 */
public interface IAccountsShutdownReadyListener {
	void onReadyToShutdown();
}
