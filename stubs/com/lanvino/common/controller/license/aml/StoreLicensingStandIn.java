package com.lanvino.common.controller.license.aml;

/**
 * Stand-in for the app store's licensing service, which AmlLicenseContoller asks whether this
 * install was bought. No store can be reached by this build, so the answer is "not licensed";
 * only a test's own call to setLicensed changes it.
 */
public final class StoreLicensingStandIn {

	public interface Callback {
		void allow();

		void dontAllow();
	}

	private static volatile boolean sLicensed;

	private StoreLicensingStandIn() {
	}

	/**
	 * Calls back at once, on the caller's thread, before checkAccess returns.
	 */
	public static void checkAccess(Callback callback) {
		if (sLicensed) {
			callback.allow();
		} else {
			callback.dontAllow();
		}
	}

	/** For tests only. */
	public static void setLicensed(boolean licensed) {
		sLicensed = licensed;
	}
}
