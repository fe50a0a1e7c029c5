/*
 * Wraps one CallLogs created up front, so getCallLogs never returns null, even when the response
 * has no callLogs element.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI EnhancedCallLogs. Its callLogs element holds the placed, received and missed lists.
 */
public class EnhancedCallLogs {

	private CallLogs mCallLogs = new CallLogs();

	public CallLogs getCallLogs() {
		return mCallLogs;
	}
}
