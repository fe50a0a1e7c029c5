/*
 * Holds one attribute of a template element: the name and template value are fixed at
 * construction, and the real value is filled in later through setRealValue.
 */
package com.lanvino.common.controller.analytics.generic.xml;

/**
 * An attribute of a report template element: its template value ("#x:y" or plain text) and the
 * real value gathered for the report.
 */
public class AnalyticsAttributeData {
	private final String mName;
	private final String mTemplateValue;
	/**
	 * Null until setRealValue is called; copies made by AnalyticsTreeNode.duplicateInParent start
	 * with it null again.
	 */
	private String mRealValue;

	public AnalyticsAttributeData(String name, String templateValue) {
		mName = name;
		mTemplateValue = templateValue;
	}

	public String getName() {
		return mName;
	}

	public String getTemplateValue() {
		return mTemplateValue;
	}

	public String getRealValue() {
		return mRealValue;
	}

	public void setRealValue(String realValue) {
		mRealValue = realValue;
	}
}
