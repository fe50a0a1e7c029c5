/*
 * Callbacks for provisioning state changes and for failed provisioning requests.
 */
package com.lanvino.common.controller.provisioning.core;

public interface IProvisioningObserver {

	void onProvisioningStateChanged();

	void onProvisioningError(ProvisioningError error);
}
