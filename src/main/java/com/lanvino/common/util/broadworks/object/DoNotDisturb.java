/*
 * Do-not-disturb flags parsed by XsiParser and written by XsiSerializer; both booleans are always
 * sent, so a false value switches that setting off.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI DoNotDisturb service settings.
 */
public class DoNotDisturb implements Cloneable {

	private boolean mActive;
	private boolean mRingSplash;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isRingSplash() {
		return mRingSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		mRingSplash = ringSplash;
	}

	@Override
	public DoNotDisturb clone() {
		try {
			// Both fields are primitives, so the shallow copy is fully independent.
			return (DoNotDisturb) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
