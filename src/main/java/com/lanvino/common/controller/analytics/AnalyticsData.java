/*
 * One analytics event: a kind fixed at construction plus a mutable map of named values. setParam
 * replaces an earlier value of the same name, and getParam returns null both for an absent name
 * and for one stored as null; containsParam tells the two apart.
 */
package com.lanvino.common.controller.analytics;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics event with the named values that go with it (call data, direction, account ...).
 */
public class AnalyticsData {
	private final EAnalyticsEvents mAnalyticsEvent;
	private final Map<String, Object> mParams = new HashMap<>();

	public AnalyticsData(EAnalyticsEvents analyticsEvent) {
		mAnalyticsEvent = analyticsEvent;
	}

	public EAnalyticsEvents getAnalyticsEvent() {
		return mAnalyticsEvent;
	}

	public void setParam(String name, Object value) {
		mParams.put(name, value);
	}

	public Object getParam(String name) {
		return mParams.get(name);
	}

	public boolean containsParam(String name) {
		return mParams.containsKey(name);
	}
}
