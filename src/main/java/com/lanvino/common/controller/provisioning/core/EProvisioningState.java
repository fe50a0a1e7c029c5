/*
 * The three login states a provisioning run moves between, stored as a setting.
 */
package com.lanvino.common.controller.provisioning.core;

/**
 * Provisioning login state; persisted in ESetting.ProvisioningState.
 */
public enum EProvisioningState {
	LoggedOut,
	InProgress,
	LoggedIn
}
