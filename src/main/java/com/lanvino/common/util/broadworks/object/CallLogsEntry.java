/*
 * One call-log row as XsiParser reads it from a callLogsEntry element; every field is trimmed
 * text, or null when its element is absent.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One call of an XSI call log list. time is the server's xs:dateTime text.
 */
public class CallLogsEntry {

	private String mCallLogId;
	private String mPhoneNumber;
	private String mName;
	/**
	 * Kept as unparsed text, so comparing or formatting it is left to the caller.
	 */
	private String mTime;

	public String getCallLogId() {
		return mCallLogId;
	}

	public void setCallLogId(String callLogId) {
		mCallLogId = callLogId;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}
}
