/*
 * Remote-office settings parsed and serialized by the XSI classes; a null number is left out of
 * the request, while the flag is always sent.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI RemoteOffice service settings.
 */
public class RemoteOffice implements Cloneable {

	private boolean mActive;
	private String mRemoteOfficeNumber;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getRemoteOfficeNumber() {
		return mRemoteOfficeNumber;
	}

	public void setRemoteOfficeNumber(String remoteOfficeNumber) {
		mRemoteOfficeNumber = remoteOfficeNumber;
	}

	@Override
	public RemoteOffice clone() {
		try {
			// A shallow copy is enough for a primitive and an immutable String.
			return (RemoteOffice) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
