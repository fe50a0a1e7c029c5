/*
 * Mutable result that SingleStageDialingWamClient.placeCall fills in for its caller. The status is
 * set as soon as the WAM post returns, and the IMRN only on a 200 answer that carries a non-empty
 * value.
 */
package com.lanvino.common.util.genband.ssd;

/**
 * Outcome of an IMRN request for single stage dialing: the IMRN the WAM server gave (null when
 * none came back), the HTTP status of its answer and, after a failure, the error text.
 */
public class ImrnResponseDO {

	private String mImrn;
	private int mHttpStatusCode;
	private String mErrorDescription;

	public String getImrn() {
		return mImrn;
	}

	public void setImrn(String imrn) {
		mImrn = imrn;
	}

	public int getHttpStatusCode() {
		return mHttpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		mHttpStatusCode = httpStatusCode;
	}

	public void setErrorDescription(String errorDescription) {
		mErrorDescription = errorDescription;
	}
}
