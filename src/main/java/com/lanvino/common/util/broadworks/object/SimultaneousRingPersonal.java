/*
 * Simultaneous-ring settings with their target list; the parser always supplies a list, and clone
 * copies that list deeply.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI SimultaneousRingPersonal service settings with the numbers that ring together.
 * incomingCalls holds the server's text for whether to ring while already on a call.
 */
public class SimultaneousRingPersonal implements Cloneable {

	private boolean mActive;
	private String mIncomingCalls;
	/**
	 * Null on a new instance until it is set; a null list is left out of the request, while an
	 * empty one is sent as an empty simRingLocations element.
	 */
	private SimRingLocations mSimRingLocations;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getIncomingCalls() {
		return mIncomingCalls;
	}

	public void setIncomingCalls(String incomingCalls) {
		mIncomingCalls = incomingCalls;
	}

	public SimRingLocations getSimRingLocations() {
		return mSimRingLocations;
	}

	public void setSimRingLocations(SimRingLocations simRingLocations) {
		mSimRingLocations = simRingLocations;
	}

	/** A deep copy: the locations are copied as well. */
	@Override
	public SimultaneousRingPersonal clone() {
		try {
			SimultaneousRingPersonal copy = (SimultaneousRingPersonal) super.clone();
			// Skips the copy when the list is null, which leaves the clone's list null too.
			if (mSimRingLocations != null) {
				copy.mSimRingLocations = mSimRingLocations.clone();
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
