/*
 * Name-to-string map that serves as one row. The Object overload stores String.valueOf(value), so
 * 3 becomes "3" and a null Object becomes "null", while a null typed as String picks the first
 * overload and stays null.
 */
package com.lanvino.common.controller.analytics.generic.db;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics record (a call or an account's activity) as named string values, the form in
 * which it is stored and read back by the report template.
 */
public class AnalyticsDO {
	private final Map<String, String> mValues = new HashMap<>();

	public void setValue(String name, String value) {
		mValues.put(name, value);
	}

	public void setValue(String name, Object value) {
		mValues.put(name, String.valueOf(value));
	}

	public String getValue(String name) {
		return mValues.get(name);
	}
}
