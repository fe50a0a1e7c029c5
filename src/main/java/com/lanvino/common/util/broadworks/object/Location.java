/*
 * One BroadWorks Anywhere location held in Locations; cloning it lets an edited copy differ from
 * the entry in the stored list.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One location of the BroadWorks Anywhere list. The phone number identifies the location on the
 * server.
 */
public class Location implements Cloneable {

	/**
	 * Trimmed text from phoneNumber, or null when that element is missing.
	 */
	private String mPhoneNumber;
	private String mDescription;
	private boolean mActive;

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	@Override
	public Location clone() {
		try {
			// A shallow copy is enough for two immutable Strings and a primitive.
			return (Location) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
