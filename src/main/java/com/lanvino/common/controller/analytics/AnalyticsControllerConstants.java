/*
 * Holds the enum of analytics event kinds; the private constructor stops instances from being
 * created, so the class serves only as a namespace for that enum.
 */
package com.lanvino.common.controller.analytics;

/**
 * Names shared by the analytics controller and the code that feeds it.
 */
public final class AnalyticsControllerConstants {

	/**
	 * The events the analytics controller collects.
	 */
	public enum EAnalyticsEvents {
		EAnalyticsEvent_CallEnd,
		EAnalyticsEvent_VoiceCall,
		EAnalyticsEvent_VideoCall,
		EAnalyticsEvent_NewIM,
		EAnalyticsEvent_AccountRegistation_Failed,
		EAnalyticsEvent_Provisioning_LoggedIn,
		EAnalyticsEvent_Provisioning_Error,
		EAnalyticsEvent_Application_Crash
	}

	private AnalyticsControllerConstants() {
	}
}
