/*
 * Holder for no-answer forwarding that XsiParser fills and XsiSerializer writes; clone yields a
 * copy that can be edited without touching this one.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI CallForwardingNoAnswer service settings. The number of rings is kept as the text the server
 * and the settings screen exchange.
 */
public class CallForwardingNoAnswer implements Cloneable {

	private boolean mActive;
	private String mForwardToPhoneNumber;
	/**
	 * Trimmed text of numberOfRings, or null when the element is absent; it is never converted to
	 * a number here, and a null value is left out of the request.
	 */
	private String mNumberOfRings;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getForwardToPhoneNumber() {
		return mForwardToPhoneNumber;
	}

	public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
		mForwardToPhoneNumber = forwardToPhoneNumber;
	}

	public String getNumberOfRings() {
		return mNumberOfRings;
	}

	public void setNumberOfRings(String numberOfRings) {
		mNumberOfRings = numberOfRings;
	}

	@Override
	public CallForwardingNoAnswer clone() {
		try {
			return (CallForwardingNoAnswer) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
