/*
 * Builds the licence controller directly, with an observer that counts allow and deny callbacks,
 * and sets the store's answer through a static switch. Construction asks the store once and
 * reports the result. Later store changes reach the controller only through Refresh, and after
 * shutDown a Refresh neither asks again nor notifies.
 */
package com.lanvino.common.controller.license.aml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmlLicenseContollerTest {

	/**
	 * Callback counters; JUnit makes a fresh test instance for each test, so both start at zero.
	 */
	private int mAllowed;
	private int mNotAllowed;
	private final IAmlLicenceObserver mObserver = new IAmlLicenceObserver() {
		@Override
		public void onAllow() {
			mAllowed++;
		}

		@Override
		public void onDontAllow() {
			mNotAllowed++;
		}
	};

	@After
	public void tearDown() {
		// The store answer is static and shared by every test in the process, so it goes back to
		// unlicensed after each one.
		StoreLicensingStandIn.setLicensed(false);
	}

	@Test
	public void unlicensedUntilTheStoreAllowsOnARefresh() {
		AmlLicenseContoller controller = new AmlLicenseContoller(RuntimeEnvironment.getApplication(), mObserver, null);
		assertFalse(controller.isLicensed());
		// The constructor's own check has already reported once to the observer, before any
		// Refresh.
		assertEquals(1, mNotAllowed);

		// The last answer is kept until the store is asked again.
		StoreLicensingStandIn.setLicensed(true);
		assertFalse(controller.isLicensed());

		controller.Refresh();
		assertTrue(controller.isLicensed());
		assertEquals(1, mAllowed);
	}

	@Test
	public void noCheckAfterShutDown() {
		AmlLicenseContoller controller = new AmlLicenseContoller(RuntimeEnvironment.getApplication(), mObserver, null);
		controller.shutDown();

		StoreLicensingStandIn.setLicensed(true);
		controller.Refresh();
		assertFalse(controller.isLicensed());
		// The allow callback never fires after shutDown.
		assertEquals(0, mAllowed);
	}
}
