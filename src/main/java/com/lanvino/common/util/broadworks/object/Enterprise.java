/*
 * One page of directory results from parseEnterprise; the counts are the numbers the server
 * reports, and each defaults to 0 when its element is absent.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the XSI Enterprise directory. startIndex is 1-based; totalAvailableRecords counts
 * the whole directory, not this page.
 */
public class Enterprise {

	private int mStartIndex;
	/**
	 * Size of this page as the server reports it; with startIndex 1, numberOfRecords 50 and
	 * totalAvailableRecords 120, the next page would start at 51.
	 */
	private int mNumberOfRecords;
	private int mTotalAvailableRecords;
	private final List<DirectoryDetails> mDirectoryDetails = new ArrayList<>();

	public int getStartIndex() {
		return mStartIndex;
	}

	public void setStartIndex(int startIndex) {
		mStartIndex = startIndex;
	}

	public int getNumberOfRecords() {
		return mNumberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		mNumberOfRecords = numberOfRecords;
	}

	public int getTotalAvailableRecords() {
		return mTotalAvailableRecords;
	}

	public void setTotalAvailableRecords(int totalAvailableRecords) {
		mTotalAvailableRecords = totalAvailableRecords;
	}

	public List<DirectoryDetails> getDirectoryDetails() {
		return mDirectoryDetails;
	}
}
