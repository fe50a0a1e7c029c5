/*
 * Records where a registration request came from and the call stack at the moment it was created.
 * Origins come either from the fixed EOrigin constants or, through Origin, from any string name.
 * Both are reached through the IOrigin interface.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.util.Log;

/**
 * Describes where a registration request came from, together with the stack trace captured when it was created.
 */
public class RegistrationRequestContext {
	/**
	 * The stack trace is captured from a new Throwable here, so it shows the call path that
	 * created this request, not the later path of any channel that uses it.
	 */
	public RegistrationRequestContext(IOrigin origin) {
		mOrigin = origin;
		mStackTrace = Log.getStackTraceString(new Throwable());
	}

	public enum EOrigin implements IOrigin {
		OnCreate,
		OnUpdate,
		OnSettingsChanged,
		OnEnable,
		OnDisable,
		OnDelete,
		OnShutdown,
		OnBackground,
		OnForeground,
		OnPushMessage,
		Undefined;

		@Override
		public String getName() {
			return name();
		}

	}

	/**
	 * Origin with a free-form name, for callers that are not covered by the EOrigin constants.
	 */
	public static class Origin implements IOrigin {
		private String mName;

		public Origin(String name) {
			mName = name;
		}

		@Override
		public String getName() {
			return mName;
		}

	}

	public interface IOrigin {
		String getName();
	}
	private IOrigin mOrigin;
	private String mStackTrace;

	public IOrigin getOrigin() {
		return mOrigin;
	}

	public String getStackTrace() {
		return mStackTrace;
	}
}
