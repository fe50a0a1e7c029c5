/*
 * General registration states reported for both accounts and channels; each channel's state enum
 * maps onto one of them.
 */
package com.lanvino.common.controller.accounts.core.registration;

/**
 * Overall registration state of an account or of one registration channel. Every channel state
 * maps onto one of these values.
 */
public enum ERegistrationState {
	Unregistered,
	Registering,
	Registered,
	Unregistering,
	RegistrationFailed
}
