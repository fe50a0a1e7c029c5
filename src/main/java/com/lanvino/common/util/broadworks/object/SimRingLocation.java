/*
 * One simultaneous-ring target, kept in order by SimRingLocations; the parser and serializer map
 * its two fields to the address and answerConfirmationRequired elements.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One number that rings together with the user's phone in SimultaneousRingPersonal.
 */
public class SimRingLocation implements Cloneable {

	private String mAddress;
	/**
	 * Parsed with Boolean.parseBoolean, so a missing element, or any text other than true in some
	 * letter case, gives false.
	 */
	private boolean mAnswerConfirmationRequired;

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public boolean isAnswerConfirmationRequired() {
		return mAnswerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		mAnswerConfirmationRequired = answerConfirmationRequired;
	}

	@Override
	public SimRingLocation clone() {
		try {
			return (SimRingLocation) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
