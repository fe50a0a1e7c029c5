/*
 * Immutable pairing of an action kind with the request context that asked for it. The queue routes
 * on the kind, the worker thread dispatches on it, and handlers read the context to report back.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;

public class RegistrationAction {

	private ERegistrationAction					mAction;

	private RegistrationRequestContext			mRequestContext;
	

	public RegistrationAction(@NonNull ERegistrationAction action, @NonNull RegistrationRequestContext requestContext) {
		mAction = action;

		mRequestContext = requestContext;
	}

	@NonNull
	public ERegistrationAction getAction() {
		return mAction;
	}

	@NonNull
	public RegistrationRequestContext getRequestContext() {
		return mRequestContext;
	}
	
}
