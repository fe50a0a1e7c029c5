/*
 * Registration action of kind StateChange that also carries a data map, so the queue gives it
 * priority and the handler can read the accompanying data.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;

import java.util.Map;

public class StateChangeRegistrationAction extends RegistrationAction {
	
	/**
	 * Stored as the reference passed in, without copying, and may be null.
	 */
	private Map<String, Object>					mData;
	
	public StateChangeRegistrationAction(Map<String, Object> data, @NonNull RegistrationRequestContext requestContext) {
		
		super(ERegistrationAction.StateChange, requestContext);
		
		mData = data;
	}
	
	public Map<String, Object> getData() {
		return mData;
	}
	
}
