/*
 * Callbacks for refused licensing: one when the store refuses the install, one when the SDK server
 * refuses the key.
 */
package com.lanvino.common.controller.license;

public interface ILicenseCtrlObserver {

	/** The store's licensing service refused this install. */
	void onLicenseNotAllowed();

	/** The SDK's license server refused the license key. */
	void onSdkLicenseValidateFailure(String title, String msg);
}
