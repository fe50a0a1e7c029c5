/*
 * Has one method per ERegistrationAction kind, each receiving the queued RegistrationAction. It
 * also reports the current state and takes a timeout callback.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

/**
 * Runs the actions taken from a channel's queue; RegistrationActionThread calls it on its own
 * thread.
 */
public interface IRegistrationActionHandler {
	/**
	 * Null while the channel has no state yet.
	 */
	ERegistrationState getState();

	void createAction(RegistrationAction action);

	void deleteAction(RegistrationAction action);

	void registerAction(RegistrationAction action);

	void unregisterAction(RegistrationAction action);

	void destroyAction(RegistrationAction action);

	void stateChangeAction(RegistrationAction action);

	/**
	 * Called when a Registering or Unregistering state got no StateChange in time while other
	 * actions wait.
	 */
	void stateChangeTimeout();
}
