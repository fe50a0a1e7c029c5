/*
 * Carries the trimmed summary text from the body of a failed request, or null when the body has
 * none.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI ErrorInfo, the body the server sends with a failed request.
 */
public class ErrorInfo {

	private String mSummary;

	public String getSummary() {
		return mSummary;
	}

	public void setSummary(String summary) {
		mSummary = summary;
	}
}
