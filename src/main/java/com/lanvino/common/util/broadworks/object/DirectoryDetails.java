/*
 * Flat record of one enterprise directory entry, filled by XsiParser.parseEnterprise; each field
 * takes the trimmed text of the first same-named element found anywhere inside the entry, or stays
 * null when there is none.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One user of the XSI Enterprise directory.
 */
public class DirectoryDetails {

	/**
	 * Null here means the entry had no userId element; an empty element gives an empty string
	 * instead.
	 */
	private String mUserId;
	private String mFirstName;
	private String mLastName;
	private String mNumber;
	private String mExtension;
	private String mImpId;
	private String mBridgeId;
	private String mRoomId;
	private String mEmailAddress;
	private String mZip;
	/**
	 * Filled from the first descendant named location, whichever nested element of the entry that
	 * happens to be.
	 */
	private String mLocation;
	/**
	 * Kept apart from mNumber and mExtension; each comes from its own element, and none falls back
	 * to another.
	 */
	private String mMobile;

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	public String getImpId() {
		return mImpId;
	}

	public void setImpId(String impId) {
		mImpId = impId;
	}

	public String getBridgeId() {
		return mBridgeId;
	}

	public void setBridgeId(String bridgeId) {
		mBridgeId = bridgeId;
	}

	public String getRoomId() {
		return mRoomId;
	}

	public void setRoomId(String roomId) {
		mRoomId = roomId;
	}

	public String getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		mEmailAddress = emailAddress;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String zip) {
		mZip = zip;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		mLocation = location;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mobile) {
		mMobile = mobile;
	}
}
