/*
 * Holds the mutable state of one call; most members are plain getters and setters, and the logic
 * sits in a few places. The constructor stamps the start times, parses the remote URI into user
 * and domain through setRemoteUri, and copies that user as the number before dial plan.
 * setCallState records the answer and disconnect times only on the first confirmed and
 * disconnected states, and setAnswered also restarts the uptime-based call timer.
 * getCallDisplayString and isVoiceMail read the parsed user, and setInConference also marks the
 * nested CallAnalyticsData.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.rendator.sdk.pb.Conversation.MediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One call as CallManager and PhoneController see it: the SDK conversation handle (call id), the
 * remote party, the call and media states, hold and conference flags and the times the call
 * started, was answered and ended. Direction 0 is an outgoing call, 1 an incoming one.
 */
public class CallData {

    /**
     * Every call starts as Generic, and only setCallType changes it.
     */
    public enum ECallType {
        Generic,
        PullCall,
        INTERCOM_1TO1,
        INTERCOM_1TOMANY
    }

    /** What the call analytics report about one call. */
    public static class CallAnalyticsData {
        /**
         * The codecs start empty rather than null, so readers can use them before any codec is
         * reported; the VQmon report has no default and stays null until it is set.
         */
        private String mAudioCodec = "";
        private String mVideoCodec = "";
        /**
         * Set only from the outer class's setInConference, which can reach this private field;
         * there is no setter here, and nothing ever clears it.
         */
        private boolean mWasInConference;
        private boolean mOneWayAudio;
        private boolean mNetworkAddressChanged;
        private String mVQmonReport;

        public String getAudioCodec() { return mAudioCodec; }

        public void setAudioCodec(String audioCodec) { mAudioCodec = audioCodec; }

        public String getVideoCodec() { return mVideoCodec; }

        public void setVideoCodec(String videoCodec) { mVideoCodec = videoCodec; }

        public boolean wasInConference() { return mWasInConference; }

        public boolean isOneWayAudio() { return mOneWayAudio; }

        public void setOneWayAudio(boolean oneWayAudio) { mOneWayAudio = oneWayAudio; }

        public boolean isNetworkAddressChanged() { return mNetworkAddressChanged; }

        public String getVQmonReport() { return mVQmonReport; }

        public void setVQmonReport(String vQmonReport) { mVQmonReport = vQmonReport; }
    }

    /**
     * Not final: setCallId can replace the handle after the object is made, so code that keys
     * calls by id must follow that change.
     */
    private int mCallId;
    /**
     * Fixed at construction; both constructors take it and nothing changes it afterwards.
     */
    private final int mPushCallSipAccountId;
    /**
     * Kept as received; mRemoteDisplayName starts equal to it but can be overwritten later.
     */
    private final String mRemoteSipDisplayName;
    private String mRemoteUri;
    /**
     * User and domain start empty, not null, and are replaced only when setRemoteUri parses a
     * non-null URI.
     */
    private String mRemoteUser = "";
    private String mRemoteDomain = "";
    /**
     * Copied from the parsed user in the constructor; after that only its setters change it, so
     * later URI changes leave it alone.
     */
    private String mRemoteUserNoDialPlanApplied;
    private String mRemoteDisplayName;
    private String mContactDisplayName;
    private String mContactMethod;
    /**
     * Empty by default; isVoiceMail looks the account up by this nickname.
     */
    private String mAccountNickname = "";
    private int mDirection;
    private ECallType mCallType = ECallType.Generic;
    private ECallStates mCallState = ECallStates.STATE_NULL;
    /**
     * setCallState does not update this, so callers must store the old state through
     * setPrevCallState themselves.
     */
    private ECallStates mPrevCallState = ECallStates.STATE_NULL;
    private int mStatusCode;
    private String mStatusText = "";
    private EMediaStatus mAudioMediaStatus = EMediaStatus.NONE;
    private EMediaStatus mVideoMediaStatus = EMediaStatus.NONE;
    private boolean mOnHold;
    private boolean mRemoteHold;
    private boolean mForcedHold;
    private boolean mPreConfHold;
    private boolean mInConference;
    private boolean mInServerConference;
    private boolean mAudioEncrypted;
    private boolean mVideoEncrypted;
    private boolean mSecureMediaAvailable;
    private String mSessionId;
    private String mSipCallId;
    private String mCallInfo;
    /**
     * Starts as an empty list, and the getter returns this same list, so changes made through the
     * getter are seen here.
     */
    private List<MediaInfo> mRemoteMediaInfo = new ArrayList<>();
    private String mCollabUrl;
    private boolean mHostedCollab;
    private boolean mVccsCall;
    private boolean mVideoLocalInited;
    private int mTransferStatus;
    private boolean mCallBeingReplaced;
    private boolean mBlindTransferInited;
    private boolean mCallForwarded;
    private String mForwardTo;
    private boolean mCallRedirected;
    private boolean mCallRejected;
    private boolean mCallCancelled;
    private boolean mAutoAnswered;
    private boolean mCallDispositionVM;
    /**
     * Defaults to true, unlike the other flags.
     */
    private boolean mToWriteLog = true;
    private boolean mSuppressLog;
    private boolean mSuppressMissedCall;
    private boolean mBlocked;
    private boolean mCallRecorded;
    /**
     * Final and created with the call, so getAnalyticsData always returns the same object.
     */
    private final CallAnalyticsData mAnalyticsData = new CallAnalyticsData();
    private final long mCallStartTimestamp;
    /**
     * 0 means not yet; setCallState and setAnswered test for 0 so that only the first answer is
     * kept, and the disconnect time works the same way.
     */
    private long mCallAnswerTimestamp;
    private long mCallDisconnectTimestamp;
    /**
     * The uptime base for measuring elapsed time: it is set when the object is made and reset once
     * on answer. Elapsed time is SystemClock.uptimeMillis() minus this value, and changes to the
     * wall clock do not affect it.
     */
    private long mCallTimer;

    public CallData(int callId, String remoteUri, int pushCallSipAccountId) {
        // A call with no display name from signalling, so both display names start null.
        this(callId, remoteUri, null, pushCallSipAccountId);
    }

    public CallData(int callId, String remoteUri, String remoteDisplayName, int pushCallSipAccountId) {
        mCallId = callId;
        mPushCallSipAccountId = pushCallSipAccountId;
        mRemoteSipDisplayName = remoteDisplayName;
        mRemoteDisplayName = remoteDisplayName;
        // Wall-clock time, comparable with other dates; the uptime value below only measures
        // elapsed time.
        mCallStartTimestamp = System.currentTimeMillis();
        mCallTimer = SystemClock.uptimeMillis();
        // Parses the URI so that user and domain match the initial URI.
        setRemoteUri(remoteUri, true);
        // Must follow the parse above, or it would copy the empty default user; with a null URI
        // nothing is parsed and this stays empty.
        mRemoteUserNoDialPlanApplied = mRemoteUser;
    }

    public int getCallId() { return mCallId; }

    public void setCallId(int callId) { mCallId = callId; }

    public int getPushCallSipAccountId() { return mPushCallSipAccountId; }

    // region remote party

    public String getRemoteUri() { return mRemoteUri; }

    /**
     * With parse set, the remote user and domain are taken again from the new URI
     * ("sip:alice@example.com;transport=tcp" gives "alice" and "example.com").
     */
    public void setRemoteUri(String remoteUri, boolean parse) {
        // The URI is stored even when it is not parsed, so with parse false the user and domain
        // may still describe the previous URI.
        mRemoteUri = remoteUri;
        // A null URI keeps the previous user and domain.
        if (!parse || remoteUri == null) {
            return;
        }
        String address = remoteUri.trim();
        // A name-addr form such as "Bob" <sip:bob@host> is reduced to the text between the angle
        // brackets.
        int open = address.indexOf('<');
        int close = address.indexOf('>');
        if (open >= 0 && close > open) {
            address = address.substring(open + 1, close);
        }
        int colon = address.indexOf(':');
        int at = address.indexOf('@');
        // The scheme is cut only when its colon comes before any '@'. So "tel:+1555" loses "tel:",
        // while the colon in "bob@host:5060" is kept as part of the domain "host:5060".
        if (colon >= 0 && (at < 0 || colon < at)) {
            address = address.substring(colon + 1);
        }
        // URI parameters from the first ';' on are dropped: "bob@host;transport=tcp" keeps only
        // "bob@host".
        int params = address.indexOf(';');
        if (params >= 0) {
            address = address.substring(0, params);
        }
        // The '@' is searched for again because the earlier cuts moved its position.
        at = address.indexOf('@');
        if (at >= 0) {
            mRemoteUser = address.substring(0, at);
            mRemoteDomain = address.substring(at + 1);
        } else {
            // Without an '@' the whole remainder becomes the user and the domain is cleared, so an
            // earlier domain does not linger; "+1555" gives user "+1555".
            mRemoteUser = address;
            mRemoteDomain = "";
        }
    }

    public String getRemoteUser() { return mRemoteUser; }

    public String getRemoteDomain() { return mRemoteDomain; }

    public String getRemoteUserWithDomain() {
        return TextUtils.isEmpty(mRemoteDomain) ? mRemoteUser : mRemoteUser + "@" + mRemoteDomain;
    }

    /** The number as the user dialled it, before the dial plan changed it. */
    public String getRemoteUserNoDialPlanApplied() { return mRemoteUserNoDialPlanApplied; }

    /**
     * Replaces the constructor's copy; isVoiceMail compares against whatever value is stored here.
     */
    public void setRemoteUserNoDialPlanApplied(String remoteUser) { mRemoteUserNoDialPlanApplied = remoteUser; }

    /** A forwarded call is shown and logged with the user it was forwarded to. */
    public void setRemoteUserNoDialPlanAppliedForForward(String forwardUri) {
        // forwardUri must not be null, because indexOf is called on it straight away.
        String user = forwardUri;
        int colon = user.indexOf(':');
        // The scheme is stripped only when a colon comes before the '@': "sip:bob@host" becomes
        // "bob@host", and then "bob" below.
        if (colon >= 0 && colon < user.indexOf('@')) {
            user = user.substring(colon + 1);
        }
        int at = user.indexOf('@');
        // Only the user part before '@' is stored; a value with no '@' is kept whole.
        mRemoteUserNoDialPlanApplied = at >= 0 ? user.substring(0, at) : user;
    }

    /** The display name the SIP signalling brought with the call. */
    @Nullable
    public String getRemoteSipDisplayName() { return mRemoteSipDisplayName; }

    /**
     * Starts as the SIP display name; setRemoteDisplayName can replace it without changing that
     * original.
     */
    public String getRemoteDisplayName() { return mRemoteDisplayName; }

    public void setRemoteDisplayName(String remoteDisplayName) { mRemoteDisplayName = remoteDisplayName; }

    public String getContactDisplayName() { return mContactDisplayName; }

    public void setContactDisplayName(String contactDisplayName) { mContactDisplayName = contactDisplayName; }

    /** The label of the contact's number that was called ("Mobile", "Work" ...). */
    @Nullable
    public String getContactMethod() { return mContactMethod; }

    /**
     * The name to show for the call: the contact's name, else the remote display name, else the
     * remote user, with its domain when showDomain is set.
     */
    @NonNull
    public String getCallDisplayString(boolean showDomain) {
        // TextUtils.isEmpty treats null and empty alike, so an empty contact name falls through to
        // the next choice.
        if (!TextUtils.isEmpty(mContactDisplayName)) {
            return mContactDisplayName;
        }
        if (!TextUtils.isEmpty(mRemoteDisplayName)) {
            return mRemoteDisplayName;
        }
        // mRemoteUser starts empty and setRemoteUri only ever assigns substrings to it, so this
        // fallback is never null, though it is empty when no URI was parsed.
        return showDomain ? getRemoteUserWithDomain() : mRemoteUser;
    }

    /** True when the remote user is the voice mail number of the call's account. */
    public boolean isVoiceMail(Context context) {
        // The account is found by the call's nickname; if no account matches, the call is not
        // treated as voicemail.
        Account account = Accounts.get(context).getAccountByNickname(mAccountNickname);
        if (account == null) {
            return false;
        }
        String vmNumber = account.getStr(EAccountSetting.VMNumber);
        if (TextUtils.isEmpty(vmNumber)) {
            return false;
        }
        // Only the user part of the voicemail number counts: "8000@pbx" gives "8000".
        int at = vmNumber.indexOf('@');
        String vmUser = at >= 0 ? vmNumber.substring(0, at) : vmNumber;
        // A match on either the current remote user or the user from before the dial plan counts,
        // so "8000" matches whether or not the dial plan changed it.
        return vmUser.equals(mRemoteUser) || vmUser.equals(mRemoteUserNoDialPlanApplied);
    }

    // endregion

    public String getAccountNickname() { return mAccountNickname; }

    public void setAccountNickname(String accountNickname) { mAccountNickname = accountNickname; }

    public int getDirection() { return mDirection; }

    public void setDirection(int direction) { mDirection = direction; }

    public ECallType getCallType() { return mCallType; }

    public void setCallType(ECallType callType) { mCallType = callType; }

    // region state

    public ECallStates getCallState() { return mCallState; }

    /**
     * The first move to STATE_CONFIRMED is the answer time, and the call timer restarts then; the
     * move to STATE_DISCONNECTED is the disconnect time.
     */
    public void setCallState(ECallStates callState) {
        mCallState = callState;
        // Re-entering STATE_CONFIRMED after a hold keeps the first answer time, because
        // mCallAnswerTimestamp is no longer 0 by then.
        if (callState == ECallStates.STATE_CONFIRMED && mCallAnswerTimestamp == 0) {
            setAnswered();
        } else if (callState == ECallStates.STATE_DISCONNECTED && mCallDisconnectTimestamp == 0) {
            // Only the first disconnect is stamped; later STATE_DISCONNECTED updates keep that
            // time.
            mCallDisconnectTimestamp = System.currentTimeMillis();
        }
    }

    public ECallStates getPrevCallState() { return mPrevCallState; }

    public void setPrevCallState(ECallStates prevCallState) { mPrevCallState = prevCallState; }

    /**
     * Public, so a call can be marked answered before STATE_CONFIRMED arrives; the later confirm
     * then finds a non-zero time and changes nothing.
     */
    public void setAnswered() {
        if (mCallAnswerTimestamp == 0) {
            mCallAnswerTimestamp = System.currentTimeMillis();
            // The timer moves from creation to answer, so elapsed time measured from it counts
            // only the time since answer, not the ringing.
            mCallTimer = SystemClock.uptimeMillis();
        }
    }

    public int getStatusCode() { return mStatusCode; }

    public void setStatusCode(int statusCode) { mStatusCode = statusCode; }

    public String getStatusText() { return mStatusText; }

    public void setStatusText(String statusText) { mStatusText = statusText; }

    public EMediaStatus getAudioMediaStatus() { return mAudioMediaStatus; }

    public void setAudioMediaStatus(EMediaStatus audioMediaStatus) { mAudioMediaStatus = audioMediaStatus; }

    public EMediaStatus getVideoMediaStatus() { return mVideoMediaStatus; }

    public void setVideoMediaStatus(EMediaStatus videoMediaStatus) { mVideoMediaStatus = videoMediaStatus; }

    public boolean getOnHold() { return mOnHold; }

    public void setOnHold(boolean onHold) { mOnHold = onHold; }

    public boolean getRemoteHold() { return mRemoteHold; }

    public void setRemoteHold(boolean remoteHold) { mRemoteHold = remoteHold; }

    /** Held by the app itself (a native call came in), not by the user. */
    public boolean getForcedHold() { return mForcedHold; }

    public void setForcedHold(boolean forcedHold) { mForcedHold = forcedHold; }

    /** Whether the call was held before it joined a local conference. */
    public boolean getPreConfHold() { return mPreConfHold; }

    public void setPreConfHold(boolean preConfHold) { mPreConfHold = preConfHold; }

    public boolean getInConference() { return mInConference; }

    /**
     * Joining a conference marks the analytics as having been in one; passing false clears only
     * mInConference, so the analytics flag stays set.
     */
    public void setInConference(boolean inConference) {
        mInConference = inConference;
        if (inConference) {
            mAnalyticsData.mWasInConference = true;
        }
    }

    public boolean getInServerConference() { return mInServerConference; }

    public void setInServerConference(boolean inServerConference) { mInServerConference = inServerConference; }

    /** A connected or held call that is in no conference can be transferred. */
    public boolean isTransferPossible() {
        // Any state other than confirmed or on hold, such as STATE_NULL or STATE_DISCONNECTED,
        // gives false whatever the conference flags say.
        return (mCallState == ECallStates.STATE_CONFIRMED || mCallState == ECallStates.STATE_ON_HOLD)
                && !mInConference && !mInServerConference;
    }

    // endregion

    // region media

    public boolean getIsAudioEncrypted() { return mAudioEncrypted; }

    public void setIsAudioEncrypted(boolean audioEncrypted) { mAudioEncrypted = audioEncrypted; }

    public boolean getIsVideoEncrypted() { return mVideoEncrypted; }

    public void setIsVideoEncrypted(boolean videoEncrypted) { mVideoEncrypted = videoEncrypted; }

    public void setSecureMediaAvailable(boolean secureMediaAvailable) { mSecureMediaAvailable = secureMediaAvailable; }

    /**
     * Returns the stored list itself, not a copy, so callers share it with this object.
     */
    public List<MediaInfo> getRemoteMediaInfo() { return mRemoteMediaInfo; }

    /**
     * Replaces the list reference; a null argument is stored as it is, and getRemoteMediaInfo then
     * returns null.
     */
    public void setRemoteMediaInfo(List<MediaInfo> remoteMediaInfo) { mRemoteMediaInfo = remoteMediaInfo; }

    public boolean isVideoLocalInited() { return mVideoLocalInited; }

    public void setVideoLocalInited(boolean videoLocalInited) { mVideoLocalInited = videoLocalInited; }

    // endregion

    public String getSessionId() { return mSessionId; }

    public void setSessionId(String sessionId) { mSessionId = sessionId; }

    public String getSipCallId() { return mSipCallId; }

    public void setSipCallId(String sipCallId) { mSipCallId = sipCallId; }

    /** The Alert-Info header of the call. */
    public String getCallInfo() { return mCallInfo; }

    public void setCallInfo(String callInfo) { mCallInfo = callInfo; }

    public String getCollabUrl() { return mCollabUrl; }

    public void setCollabUrl(String collabUrl) { mCollabUrl = collabUrl; }

    public boolean isHostedCollab() { return mHostedCollab; }

    public void setHostedCollab(boolean hostedCollab) { mHostedCollab = hostedCollab; }

    public boolean isVccsCall() { return mVccsCall; }

    public void setVccsCall(boolean vccsCall) { mVccsCall = vccsCall; }

    // region transfer and disposition

    public int getTransferStatus() { return mTransferStatus; }

    public void setTransferStatus(int transferStatus) { mTransferStatus = transferStatus; }

    public boolean isCallBeingReplaced() { return mCallBeingReplaced; }

    public void setCallBeingReplaced(boolean callBeingReplaced) { mCallBeingReplaced = callBeingReplaced; }

    public boolean isBlindTransferInited() { return mBlindTransferInited; }

    public void setBlindTransferInited(boolean blindTransferInited) { mBlindTransferInited = blindTransferInited; }

    public void setCallForwarded(boolean callForwarded) { mCallForwarded = callForwarded; }

    /** The number an incoming call was forwarded to, or null. */
    @Nullable
    public String getForwardTo() { return mForwardTo; }

    public void setForwardTo(String forwardTo) { mForwardTo = forwardTo; }

    public boolean getCallRedirected() { return mCallRedirected; }

    public void setCallRedirected(boolean callRedirected) { mCallRedirected = callRedirected; }

    public void setCallRejected(boolean callRejected) { mCallRejected = callRejected; }

    public boolean getCallCancelled() { return mCallCancelled; }

    public void setCallCancelled(boolean callCancelled) { mCallCancelled = callCancelled; }

    public void setAutoAnswered(boolean autoAnswered) { mAutoAnswered = autoAnswered; }

    public boolean isCallDispositionVM() { return mCallDispositionVM; }

    public void setCallDispositionVM(boolean callDispositionVM) { mCallDispositionVM = callDispositionVM; }

    // endregion

    // region call log

    public boolean isToWriteLog() { return mToWriteLog; }

    /**
     * Starts true, so a call is marked for writing unless a caller clears the flag.
     */
    public void setToWriteLog(boolean toWriteLog) { mToWriteLog = toWriteLog; }

    public boolean isSuppressLog() { return mSuppressLog; }

    /** A missed call that is logged as an incoming one. */
    public boolean isSuppressMissedCall() { return mSuppressMissedCall; }

    public boolean isBlocked() { return mBlocked; }

    public void setBlocked(boolean blocked) { mBlocked = blocked; }

    public boolean isCallRecorded() { return mCallRecorded; }

    public void setCallRecorded(boolean callRecorded) { mCallRecorded = callRecorded; }

    // endregion

    public CallAnalyticsData getAnalyticsData() { return mAnalyticsData; }

    // region times

    /** Wall-clock time the call data was made, in milliseconds. */
    public long getCallStartTimestamp() { return mCallStartTimestamp; }

    /** Wall-clock time the call was answered, 0 while it is not. */
    public long getCallAnswerTimestamp() { return mCallAnswerTimestamp; }

    /** Wall-clock time the call was disconnected, 0 while it is not. */
    public long getCallDisconnectTimestamp() { return mCallDisconnectTimestamp; }

    /** SystemClock.uptimeMillis when the call was answered, or made while it is not answered. */
    public long getCallTimer() { return mCallTimer; }

    // endregion

    @Override
    public String toString() {
        // Only the id, URI, state, direction and nickname appear; the hold, media and time fields
        // are left out, which keeps the string short.
        return "CallData[id=" + mCallId + ", remote=" + mRemoteUri + ", state=" + mCallState
                + ", direction=" + mDirection + ", account=" + mAccountNickname + "]";
    }
}
