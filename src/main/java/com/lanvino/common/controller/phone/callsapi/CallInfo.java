/*
 * Keeps a mutable snapshot of one call's state, copied from SDK CallData and VideoData by the two
 * update methods. Each update compares the incoming values with the stored ones and returns
 * whether any tracked field changed. Identity is the call id alone: equals and hashCode use only
 * mCallId. Elapsed call time is derived from the stored start time and SystemClock.uptimeMillis,
 * then formatted as mm:ss or hh:mm:ss. update(CallData) reads accounts, phone-number formatting
 * and settings through BriaGraph.INSTANCE, so that graph must be ready before it runs.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.phone.PhoneNumberUtils;

/**
 * The public setters write fields directly and skip change tracking, so the next update reports a
 * change only where CallData differs from the value a setter stored.
 */
public class CallInfo {

	/**
	 * This is added before dividing by 1000 so seconds round to the nearest value: 1499 ms gives
	 * 1999/1000 = 1 s, while 1500 ms gives 2000/1000 = 2 s.
	 */
	public static final int MILLIS_CALC_OFFSET = 500; // ms
	/**
	 * Used both as seconds per minute and minutes per hour.
	 */
	public static final int TIME_BASE_60 = 60;
	/**
	 * Holds 3600, the seconds in an hour; getCallTimeStr compares and divides
	 * seconds by it.
	 */
	public static final int HOUR_IN_SECONDS = TIME_BASE_60 * TIME_BASE_60;
	private static final String TAG = "CallInfo";

	/**
	 * Both update methods reject data whose call id differs from this one, and equals and hashCode
	 * depend on it.
	 */
	private int mCallId;
	private int mAccountId;
	/**
	 * Null until the first CallData update, and also null when getCallState meets an unlisted SDK
	 * state.
	 */
	private ECallState mState;
	private boolean mIsTransferPossible;
	private String mRemoteDisplayName;
	private String mRemoteDisplayString;
	private String mRemoteUri;
	private String mRemoteUser;
	private boolean mLocalHold;
	private boolean mRemoteHold;
	private boolean mConference;
	private boolean mServerConference;
	private boolean mAudioEncrypted;
	private boolean mVideo;
	private boolean mReceivingVideo;
	private boolean mSendingVideo;
	/**
	 * Holds the timer value from CallData; getCallTimeMs subtracts it from the current uptime.
	 */
	private long mCallTimeStart;
	private ICallStateObserver.EMediaStatus mAudioMediaStatus;
	private int mStatusCode;
	private String mStatusText;
	/**
	 * getCallState treats a direction of 0 as outgoing.
	 */
	private int mDirection;
	private boolean mVideoRejected;
	/**
	 * Holds the remote user alone, or user joined with the port-stripped remote domain when a
	 * domain is present.
	 */
	private String mSearchData;
	private boolean mCanceled;
	private boolean mRedirected;
	private boolean mSuppressedLog;
	private boolean mDispositionVM;

	private int mPushCallSipAccountId;
	private boolean mIsVccsCall;

	/**
	 * Every other field keeps its Java default (null state, false flags, zero ids) until an update
	 * is applied.
	 */
	public CallInfo(int callId) {
		mCallId = callId;
	}

	/**
	 * The update results are ignored; if either data object carries a different call id, that
	 * update only logs a warning and leaves its fields at their defaults.
	 */
	public CallInfo(int callId, CallData callData, VideoData videoData) {
		mCallId = callId;
		update(callData);
		update(videoData);
	}

	/** Updates call info by data from call data.
	 * @return true if something was changed,<br/>
	 * false if there was no change */
	public boolean update(CallData callData) {
		// Mismatched data is refused before any field is touched, so one call's snapshot cannot
		// absorb another call's values.
		if (mCallId != callData.getCallId()){
			Log.w(TAG, "update - CallData callId is not matching");
			return false;
		}
		boolean hasChange = false;

		ECallState state = getCallState(callData);
		if (state != mState) {
			hasChange = true;
			mState = state;
		}

		ICallStateObserver.EMediaStatus audioMediaStatus = callData.getAudioMediaStatus();
		if (audioMediaStatus != mAudioMediaStatus) {
			hasChange = true;
			mAudioMediaStatus = audioMediaStatus;
		}

		// A nickname with no matching account stores -1. The account id is reassigned on every
		// update but never counts as a change.
		Account accountByNickname = BriaGraph.INSTANCE.getAccounts().getAccountByNickname(callData.getAccountNickname());
		mAccountId = accountByNickname == null ? -1 : accountByNickname.getId();

		if(!TextUtils.equals(callData.getRemoteUri(), mRemoteUri)) {
		    hasChange = true;
		    mRemoteUri = callData.getRemoteUri();
        }

		// mSearchData is rebuilt only when the remote user changes, so a change of domain alone
		// does not refresh it.
		if(!TextUtils.equals(callData.getRemoteUserNoDialPlanApplied(), mRemoteUser)) {
            hasChange = true;
			mRemoteUser = callData.getRemoteUserNoDialPlanApplied();
			mSearchData = mRemoteUser;
			if (!TextUtils.isEmpty(callData.getRemoteDomain())) {
				// The port is removed before the domain is joined to the user, so the search
				// address carries no port.
				String domainWithoutPort = ImpsUtils.removePortFromDomain(callData.getRemoteDomain());
				mSearchData = ImpsUtils.getAddressWithDomain(mRemoteUser, domainWithoutPort);
			}
        }

		String remoteDisplayName = getRemoteDisplayName(callData);
		if (!TextUtils.equals(remoteDisplayName, mRemoteDisplayName)) {
			hasChange = true;
			mRemoteDisplayName = remoteDisplayName;
		}

		// The display string depends on the ShowUriDomain setting, so toggling that setting shows
		// up as a change on the next update.
		String displayString = callData.getCallDisplayString(BriaGraph.INSTANCE.getSettings().getBool(ESetting.ShowUriDomain));
		if (!TextUtils.equals(displayString, mRemoteDisplayString)) {
			hasChange = true;
			mRemoteDisplayString = displayString;
		}

		if (callData.getOnHold() != mLocalHold) {
			hasChange = true;
			mLocalHold = callData.getOnHold();
		}

		if (callData.getRemoteHold() != mRemoteHold) {
			hasChange = true;
			mRemoteHold = callData.getRemoteHold();
		}

		if (callData.getInConference() != mConference) {
			hasChange = true;
			mConference = callData.getInConference();
		}

		if (callData.getInServerConference() != mServerConference) {
			hasChange = true;
			mServerConference = callData.getInServerConference();
		}

		if (callData.getIsAudioEncrypted() != mAudioEncrypted) {
			hasChange = true;
			mAudioEncrypted = callData.getIsAudioEncrypted();
		}

		if (callData.isTransferPossible() != mIsTransferPossible) {
			hasChange = true;
			mIsTransferPossible = callData.isTransferPossible();
		}

		// Status code & text
        if(callData.getStatusCode() != mStatusCode) {
            hasChange = true;
            mStatusCode = callData.getStatusCode();
        }

        if(!TextUtils.equals(callData.getStatusText(), mStatusText)) {
            hasChange = true;
			mStatusText = callData.getStatusText();
		}


		// Direction
		if (callData.getDirection() != mDirection) {
			hasChange = true;
			mDirection = callData.getDirection();
		}

		// Canceled
		if (callData.getCallCancelled() != mCanceled) {
			hasChange = true;
			mCanceled = callData.getCallCancelled();
		}

		// Suppressed log
		if (callData.isSuppressLog() != mSuppressedLog) {
			hasChange = true;
			mSuppressedLog = callData.isSuppressLog();
		}

		// Redirected
		if (callData.getCallRedirected() != mRedirected) {
			hasChange = true;
			mRedirected = callData.getCallRedirected();
		}

		// Disposition VM
		if (callData.isCallDispositionVM() != mDispositionVM) {
			hasChange = true;
			mDispositionVM = callData.isCallDispositionVM();
		}

		if (callData.getPushCallSipAccountId() != mPushCallSipAccountId) {
			mPushCallSipAccountId = callData.getPushCallSipAccountId();
			hasChange = true;
		}

		if (callData.isVccsCall() != mIsVccsCall) {
			mIsVccsCall = callData.isVccsCall();
			hasChange = true;
		}

		// Copied unconditionally and left out of hasChange, so a timer value that moves between
		// updates does not by itself report a change.
		mCallTimeStart = callData.getCallTimer();
		return hasChange;
	}

	/**
	 * SDK states collapse to four: pre-answer states NULL, EARLY and CONNECTING pick OUTGOING when
	 * direction is 0 and INCOMING otherwise. CONFIRMED and ON_HOLD both map to ACTIVE, so hold is
	 * carried by the hold flags instead.
	 */
	private ECallState getCallState(CallData callData) {
		switch(callData.getCallState()) {
			case STATE_NULL:
				if (callData.getDirection() == 0)
					return ECallState.OUTGOING;
				return ECallState.INCOMING;
			case STATE_CALLING:
				return ECallState.OUTGOING;
			case STATE_INCOMING:
				return ECallState.INCOMING;
			case STATE_EARLY:
				if (callData.getDirection()==0)
					return ECallState.OUTGOING;
				return ECallState.INCOMING;
			case STATE_CONNECTING:
				if (callData.getDirection()==0)
					return ECallState.OUTGOING;
				return ECallState.INCOMING;
			case STATE_CONFIRMED:
				return ECallState.ACTIVE;
			case STATE_DISCONNECTED:
				return ECallState.ENDED;
			case STATE_ATTEMPT_OUTCALL:
				return ECallState.OUTGOING;
			case STATE_ON_HOLD:
				return ECallState.ACTIVE;
		}
		// Reached for any SDK state not listed above, which leaves mState null.
		return null;
	}

	public boolean isIncoming() { return mState == ECallState.INCOMING; }



	/**
	 * An empty formatted name is replaced by a single space, and that space then triggers the
	 * fallback. So both an empty display name and one that formats to " " end up as the formatted
	 * remote user, prefixed with the contact method and ": " when one exists. For example, contact
	 * method "Mobile" gives "Mobile: " followed by the formatted user.
	 */
	private String getRemoteDisplayName(CallData callData) {

		PhoneNumberUtils phoneNumberUtils = BriaGraph.INSTANCE.getPhoneNumberUtils();
		String contactName = phoneNumberUtils.getFormattedNumber(callData.getRemoteDisplayName(), false);

		if(TextUtils.isEmpty(contactName)) {
			contactName = " ";
		}

		if (contactName.equals(" ")) {
			if (!TextUtils.isEmpty(callData.getContactMethod())) {
				contactName = callData.getContactMethod() + ": "
						+ phoneNumberUtils.getFormattedNumber(callData.getRemoteUser(), false);
			} else {
				contactName = phoneNumberUtils.getFormattedNumber(callData.getRemoteUser(), false);
			}
		}
		return contactName;

	}

	/** Updates call info by data from video data.
	 * @return true if something was changed,<br/>
	 * false if there was no change */
	public boolean update(VideoData videoData) {
		if (mCallId != videoData.getCallId()){
			Log.w(TAG, "update - VideoData callId is not matching");
			return false;
		}
		boolean hasChange = false;
		// Video counts as on for both the Started and Inited states; every other state counts as
		// off.
		boolean video = videoData.getState() == VideoData.EVideoState.Started
						|| videoData.getState() == VideoData.EVideoState.Inited;
		if (video != mVideo) {
			hasChange = true;
			mVideo = video;
		}
		if (videoData.getReceivingVideo() != mReceivingVideo) {
			hasChange = true;
			mReceivingVideo = videoData.getReceivingVideo();
		}
		if (videoData.getSendLocalVideo() != mSendingVideo) {
			hasChange = true;
			mSendingVideo = videoData.getSendLocalVideo();
		}
		boolean videoRejected = videoData.getVideoRejected();
		if (videoRejected != mVideoRejected) {
			hasChange = true;
			mVideoRejected = videoRejected;
		}
		return hasChange;
	}



	/**
	 * These setters do not report changes; callers that use them must notify listeners themselves.
	 */
	public int getCallId() { return mCallId; }
	public void setCallId(int callId) { mCallId = callId; }
	public ECallState getState() { return mState; }
	public void setState(ECallState state) { mState = state; }
	public ICallStateObserver.EMediaStatus getAudioMediaStatus() {	return mAudioMediaStatus; }
	public int getAccountId() { return mAccountId; }
	public void setAccountId(int accountId) { mAccountId = accountId; }
	public String getRemoteUri() { return mRemoteUri; }
	public void setRemoteUri(String remoteUri) { mRemoteUri = remoteUri; }
	public String getRemoteUser() {
		return mRemoteUser;
	}
	public String getSearchData() { return mSearchData; }
	public String getRemoteDisplayName() { return mRemoteDisplayName; }
	public void setRemoteDisplayName(String displayName) { mRemoteDisplayName = displayName;}
	public String getRemoteDisplayString() { return mRemoteDisplayString; }
	public void setRemoteDisplayString(String remoteDisplayString) { mRemoteDisplayString = remoteDisplayString; }
	public boolean isLocalHold() { return mLocalHold; }
	public void setLocalHold(boolean localHold) { mLocalHold = localHold; }
	public boolean isRemoteHold() { return mRemoteHold; }
	public void setRemoteHold(boolean remoteHold) { mRemoteHold = remoteHold; }
	public boolean isConference() { return mConference; }
	public void setConference(boolean isConference) { mConference = isConference; }
	public boolean isServerConference() { return mServerConference; }
	public void setServerConference(boolean isServerConference) { mServerConference = isServerConference; }
	public boolean isAudioEncrypted() {	return mAudioEncrypted;	}
	public void setAudioEncrypted(boolean audioEncrypted) {	mAudioEncrypted = audioEncrypted; }
	public boolean isTransferPossible() { return mIsTransferPossible; }
	public void setTransferPossible(boolean possible) { mIsTransferPossible = possible; }

	public boolean isVideo() { return mVideo; }
	public void setVideo(boolean video) { mVideo = video; }
	public boolean isReceivingVideo() {	return mReceivingVideo; }
	public void setReceivingVideo(boolean receivingVideo) {	mReceivingVideo = receivingVideo; }
	public boolean isSendingVideo() { return mSendingVideo; }
	public boolean isVideoRejected() { return mVideoRejected; }
	public void setVideoRejected(boolean videoRejected) { mVideoRejected = videoRejected; }
	public void setSendingVideo(boolean sendingVideo) { mSendingVideo = sendingVideo; }

	public long getCallTimeStart() { return mCallTimeStart; }
	public void setCallTimeStart(long val) { mCallTimeStart = val; }

	/**
	 * The result is only meaningful when mCallTimeStart was taken from the same uptime clock,
	 * which stops during deep sleep.
	 */
	public long getCallTimeMs() { return SystemClock.uptimeMillis() - mCallTimeStart; }
	public long getCallTimeSec() { return (getCallTimeMs() + MILLIS_CALC_OFFSET) / 1000; }
	/**
	 * Under an hour the result is mm:ss, for example 75 s gives "01:15". From an hour up it is
	 * hh:mm:ss, for example 3725 s gives hours 1, total minutes 62, minutes 2 and seconds 5, so
	 * "01:02:05". Hours above 99 are printed with more digits.
	 */
	public String getCallTimeStr() {
		StringBuilder builder = new StringBuilder();
		long seconds = getCallTimeSec();
		// Below 3600 s the minutes are at most 59, so no modulo is needed in this branch.
		if (seconds < HOUR_IN_SECONDS) {
			long minutes = seconds/ TIME_BASE_60;
			builder.append((minutes < 10) ? "0" + minutes : minutes);
			builder.append(":");
			seconds %= TIME_BASE_60;
			builder.append((seconds < 10) ? "0" + seconds : seconds) ;
		}
		else {
			long hours = seconds / HOUR_IN_SECONDS;
			builder.append((hours < 10) ? "0" + hours : hours);
			builder.append(":");
			// Whole minutes are taken modulo 60 to drop the full hours already printed.
			long total = seconds/ TIME_BASE_60;
			long minutes =  total% TIME_BASE_60;
			builder.append((minutes < 10) ? "0" + minutes : minutes);
			builder.append(":");
			seconds %= TIME_BASE_60;
			builder.append((seconds < 10) ? "0" + seconds : seconds) ;
		}
		return builder.toString();
	}

	public int getStatusCode() { return mStatusCode; }
	public String getStatusText() { return mStatusText; }
	public int getDirection() { return mDirection; }
	public boolean isSuppressedLog() { return mSuppressedLog; }
	public boolean isCanceled() { return mCanceled; }
	public boolean isRedirected() { return mRedirected; }
	public boolean isDispositionVM() { return mDispositionVM; }
	public int getPushCallSipAccountId() {return mPushCallSipAccountId;}
	public boolean isVccsCall() {return mIsVccsCall;}

	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		// Calls mState.name(), so it assumes a state has been set by an update or setState.
		return String.format("Call @%d [%s] | local hold %s, remote hold %s, conference %s, video %s",
							 mCallId, mState.name(), onOff(mLocalHold), onOff(mRemoteHold),
							 onOff(mConference), onOff(mVideo));
	}

	/**
	 * Two snapshots with the same call id are equal even when every other field differs. Since
	 * setCallId changes this key, an instance held in a hash-based collection must not have its id
	 * changed.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CallInfo)) return false;
		CallInfo call = (CallInfo) o;
		return this.mCallId == call.mCallId;
	}

	@Override
	public int hashCode() {
		return mCallId;
	}

	private String onOff(boolean on) {
		return  on ? "ON" : "OFF";
	}

	/**
	 * INCOMING and OUTGOING cover the pre-answer states, ACTIVE covers connected calls whether
	 * held or not, and ENDED means disconnected.
	 */
	public enum ECallState {
		INCOMING,
		OUTGOING,
		ACTIVE,
		ENDED
	}


}
