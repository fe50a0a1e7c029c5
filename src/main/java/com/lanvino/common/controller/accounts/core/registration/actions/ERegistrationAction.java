/*
 * Action kinds a channel's registration thread takes from its queue, each matched by a handler
 * method.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

/**
 * Kinds of request queued on a channel's registration thread.
 */
public enum ERegistrationAction {
	Create,
	Register,
	Unregister,
	Delete,
	Destroy,
	StateChange
}
