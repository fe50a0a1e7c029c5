/*
 * Holds the Xsi BroadWorksAnywhere service settings: one flag and a Locations list. Its clone
 * copies the locations too, so editing the copy's locations leaves the original untouched.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI BroadWorksAnywhere service settings with its list of locations.
 */
public class BroadWorksAnywhere implements Cloneable {

	private boolean mAlertAllLocationsForClickToDialCalls;
	private Locations mLocations;

	public boolean isAlertAllLocationsForClickToDialCalls() {
		return mAlertAllLocationsForClickToDialCalls;
	}

	public void setAlertAllLocationsForClickToDialCalls(boolean alertAllLocationsForClickToDialCalls) {
		mAlertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
	}

	public Locations getLocations() {
		return mLocations;
	}

	public void setLocations(Locations locations) {
		mLocations = locations;
	}

	/** A deep copy: the locations are copied as well. */
	@Override
	public BroadWorksAnywhere clone() {
		try {
			// super.clone copies the flag and the locations reference; the reference is then
			// replaced by the locations' own clone, and a null Locations stays null.
			BroadWorksAnywhere copy = (BroadWorksAnywhere) super.clone();
			if (mLocations != null) {
				copy.mLocations = mLocations.clone();
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
