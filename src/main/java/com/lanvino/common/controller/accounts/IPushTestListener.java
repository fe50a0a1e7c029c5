/*
 * A callback through which a push test reports whether it succeeded and, if not, why.
 */
package com.lanvino.common.controller.accounts;

/**
 * Told the outcome of a push test: success, or failure with a text saying why.
 */
public interface IPushTestListener {
	void onPushTestStatus(boolean success, String message);
}
