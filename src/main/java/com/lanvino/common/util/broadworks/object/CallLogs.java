/*
 * Three live lists of call entries that are never null; XsiParser fills them by adding to the
 * lists these getters return.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * XSI CallLogs (Basic Call Logs): the placed, received and missed calls of the user.
 */
public class CallLogs {

	/**
	 * Final and created eagerly, so a list the server omits stays empty.
	 */
	private final List<CallLogsEntry> mPlaced = new ArrayList<>();
	private final List<CallLogsEntry> mReceived = new ArrayList<>();
	private final List<CallLogsEntry> mMissed = new ArrayList<>();

	public List<CallLogsEntry> getPlaced() {
		return mPlaced;
	}

	public List<CallLogsEntry> getReceived() {
		return mReceived;
	}

	public List<CallLogsEntry> getMissed() {
		return mMissed;
	}
}
