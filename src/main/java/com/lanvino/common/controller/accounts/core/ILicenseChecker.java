/*
 * Single yes-or-no query the accounts ask before enabling anything.
 */
package com.lanvino.common.controller.accounts.core;

/**
 * Tells the accounts whether the application is licensed; unlicensed, no account may be enabled.
 */
public interface ILicenseChecker {
	boolean isLicensed();
}
