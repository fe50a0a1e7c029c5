/*
 * Mutable holder for the Xsi CallForwardingAlways settings: whether forwarding is on, the number
 * to forward to and the ring splash flag.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI CallForwardingAlways service settings.
 */
public class CallForwardingAlways implements Cloneable {

	private boolean mActive;
	private String mForwardToPhoneNumber;
	private boolean mRingSplash;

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

	public boolean isRingSplash() {
		return mRingSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		mRingSplash = ringSplash;
	}

	@Override
	public CallForwardingAlways clone() {
		try {
			// A shallow copy is enough: two fields are primitives and the number is an immutable
			// String.
			return (CallForwardingAlways) super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable while the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
