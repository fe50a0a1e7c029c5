/*
 * Mutable holder for one Xsi BroadWorksAnywhere location: a phone number, a description and four
 * on/off options, read and written through getters and setters that validate nothing. Unlike the
 * service settings it has no clone.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI BroadWorksAnywhereLocation: the full settings of one Anywhere location, as created or read
 * one at a time.
 */
public class BroadWorksAnywhereLocation {

	/**
	 * Null until set; nothing here checks that it is a valid number.
	 */
	private String mPhoneNumber;
	private String mDescription;
	/**
	 * All four flags default to false, so a new object describes an inactive location with every
	 * option off.
	 */
	private boolean mActive;
	private boolean mBroadworksCallControl;
	private boolean mUseDiversionInhibitor;
	private boolean mAnswerConfirmationRequired;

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

	public boolean isBroadworksCallControl() {
		return mBroadworksCallControl;
	}

	public void setBroadworksCallControl(boolean broadworksCallControl) {
		mBroadworksCallControl = broadworksCallControl;
	}

	public boolean isUseDiversionInhibitor() {
		return mUseDiversionInhibitor;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		mUseDiversionInhibitor = useDiversionInhibitor;
	}

	public boolean isAnswerConfirmationRequired() {
		return mAnswerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		mAnswerConfirmationRequired = answerConfirmationRequired;
	}
}
