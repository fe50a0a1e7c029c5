/*
 * Ordered list of simultaneous-ring targets; the serializer writes them in index order, and the
 * deep clone lets a settings copy be edited separately.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;

/**
 * The simRingLocations element of SimultaneousRingPersonal.
 */
public class SimRingLocations implements Cloneable {

	private ArrayList<SimRingLocation> mSimRingLocations = new ArrayList<>();

	public SimRingLocation getSimRingLocation(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getSimRingLocationCount()
		// minus one.
		return mSimRingLocations.get(index);
	}

	public int getSimRingLocationCount() {
		return mSimRingLocations.size();
	}

	public void addSimRingLocation(SimRingLocation simRingLocation) {
		mSimRingLocations.add(simRingLocation);
	}

	public SimRingLocation removeSimRingLocationAt(int index) {
		// Later entries shift down by one, so a loop that removes by index must not step past the
		// entry that moved into this slot.
		return mSimRingLocations.remove(index);
	}

	/** Copies every location too, so editing the copy leaves this list as it is. */
	@Override
	public SimRingLocations clone() {
		try {
			SimRingLocations copy = (SimRingLocations) super.clone();
			copy.mSimRingLocations = new ArrayList<>(mSimRingLocations.size());
			for (SimRingLocation location : mSimRingLocations) {
				copy.mSimRingLocations.add(location.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
