/*
 * Ordered Anywhere locations that parseBroadWorksAnywhere fills through addLocation; the deep
 * clone keeps edits made to a copy from reaching the original.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The locations element of BroadWorksAnywhere.
 */
public class Locations implements Cloneable {

	private ArrayList<Location> mLocations = new ArrayList<>();

	public Location[] getLocation() {
		// Returns a fresh array, so changing the array never alters the list, though the Location
		// objects themselves are shared.
		return mLocations.toArray(new Location[0]);
	}

	public Location getLocation(int index) {
		return mLocations.get(index);
	}

	public Iterator<Location> iterateLocation() {
		// A live iterator: calling addLocation or removeLocationAt while iterating makes the next
		// step throw ConcurrentModificationException.
		return mLocations.iterator();
	}

	public int getLocationCount() {
		return mLocations.size();
	}

	public void addLocation(Location location) {
		mLocations.add(location);
	}

	public Location removeLocationAt(int index) {
		return mLocations.remove(index);
	}

	/** Copies every location too, so editing the copy leaves this list as it is. */
	@Override
	public Locations clone() {
		try {
			Locations copy = (Locations) super.clone();
			copy.mLocations = new ArrayList<>(mLocations.size());
			for (Location location : mLocations) {
				copy.mLocations.add(location.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
