/*
 * Plain holder for busy forwarding: XsiParser fills it, XsiSerializer writes it back, and clone
 * gives a copy that can be edited on its own.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI CallForwardingBusy service settings.
 */
public class CallForwardingBusy implements Cloneable {

	private boolean mActive;
	private String mForwardToPhoneNumber;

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

	@Override
	public CallForwardingBusy clone() {
		try {
			// A shallow copy is enough, since the flag is a primitive and the String is immutable.
			return (CallForwardingBusy) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
