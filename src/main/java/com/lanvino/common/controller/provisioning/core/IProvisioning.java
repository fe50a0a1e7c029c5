/*
 * Actions on the provisioning login: logging in with credentials and a server URL, optionally with
 * save-password and fallback-skip flags, logging out, refreshing, skipping login, reading the
 * state and managing observers.
 */
package com.lanvino.common.controller.provisioning.core;

public interface IProvisioning {

	void logIn(String aUsername, String aPassword, String aServerUrl);

	void logIn(String aUsername, String aPassword, String aServerUrl, boolean aSavePassword);

	void logIn(String aUsername, String aPassword, String aServerUrl, boolean aSavePassword, boolean aSkipLoginFallback);

	void logOut();

	void triggerRefresh();

	void skipLogin();

	EProvisioningState getLoginState();

	void attachObserver(IProvisioningObserver aObserver);

	void detachObserver(IProvisioningObserver aObserver);
}
