/*
 * Mutable holder filled by set(). isError() tests only the error kind, so a reason or message
 * stored with a null error still reads as no error.
 */
package com.lanvino.common.controller.provisioning.core;

/**
 * The error of one provisioning request: what went wrong, why, and the message to show.
 */
public class ProvisioningError {

	public enum EError {
		ErrorContactingServer,
		ErrorProcessingResponse,
		ErrorFromServer
	}

	public enum EReason {
		NoNetwork,
		Unauthorized,
		HttpException,
		XmlParsingException,
		XmlProcessingError
	}

	private EError mError;
	private EReason mReason;
	private String mMessage;

	/**
	 * Replaces all three fields at once; passing null as the error clears the error state.
	 */
	public void set(EError error, EReason reason, String message) {
		mError = error;
		mReason = reason;
		mMessage = message;
	}

	public boolean isError() {
		return mError != null;
	}

	public EError getError() {
		return mError;
	}

	public EReason getReason() {
		return mReason;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

}
