/*
 * Holds the name of one assigned service: the trimmed text of its name element, or null.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One entry of the XSI Services list: a service the BroadWorks user is assigned.
 */
public class Service {

	private String mName;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
