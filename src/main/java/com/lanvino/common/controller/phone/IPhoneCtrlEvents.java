/*
 * Declares the command and query surface of the phone controller. It covers placing, answering,
 * holding, transferring, conferencing and ending calls, plus audio output, recording, DTMF and
 * microphone control, and reading call state. Calls are addressed by integer call ids, accounts by
 * id or nickname strings, and push calls by uuid strings. Call details come back as CallData
 * objects. The nested EPhoneState gives the coarse state read through getPhoneState, set through
 * resetPhoneState and sent to IPhoneCtrlObserver.onPhoneStateChanged.
 */
package com.lanvino.common.controller.phone;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;
import java.util.List;

/**
 * Java makes every interface method public and abstract whether or not it says so, so
 * hasActiveCall and getGenbandSpecificCallCode have the same access as the others.
 */
public interface IPhoneCtrlEvents {
    /**
     * An enum nested in an interface is implicitly static, so callers refer to it as
     * IPhoneCtrlEvents.EPhoneState without an instance.
     */
    enum EPhoneState {eIdle, eInCall, eIncomingVoipCall, eRinging, eCallEnded}

    /**
     * These overloads take the number, nickname and display name in the same leading order as the
     * full form below. They differ only in which of its extra options the caller passes.
     */
    public abstract boolean call(String number, String accountNickname, String displayName, CallData.ECallType callType);

    public abstract boolean call(String number, String accountNickname, String displayName, CallData.ECallType callType, boolean bDirectConference);

    public abstract boolean callVideo(String number, String accountNickname, String displayName);

    /**
     * Unlike the other callVideo, this one takes a direct-conference flag in place of a display
     * name.
     */
    public abstract boolean callVideo(String number, String accountNickname, boolean bDirectConference);

    /**
     * Full form of call, with every option the shorter overloads offer plus a fallback call type,
     * deferral, the Genband calling mode (-1 for the account's own) and auto-recording.
     */
    public abstract boolean call(String number, String accountNickname, String displayName,
                                 boolean bDirectConference, boolean startVideo, CallData.ECallType callType,
                                 CallData.ECallType fallbackCallType, boolean isDefferedCall, int callingMode, boolean autoRecording);

    /**
     * Seven parameters: the full call form without callType, fallbackCallType and autoRecording.
     */
    public abstract boolean call7Params(String number, String accountNickname, String displayName,
                                        boolean bDirectConference, boolean startVideo, boolean isDefferedCall, int callingMode);

    public abstract void rearrangeCallingString(String enteredString,
                                                Account account, boolean rearrange);

    public abstract void dialNative(String sThePhoneNumber, boolean makeCall);

    public abstract void dialNative();

    public abstract boolean pushToCell(String phoneNumber);

    public abstract String callVoiceMail(String sAccountId);

    public abstract void callBack(String phoneNumber);

    public abstract String meetMeConference(String sAccountId);

    public abstract String getVoiceMailNumber(String sAccountId);

    public abstract String getLastCalled();

    public abstract String pushToVoIP(String phoneNumber);

    public abstract String callGrabber(String sThePhoneNumber, boolean readOnly);

    public abstract void conference();

    public abstract boolean pullCall(String ext);

    public abstract boolean grabCall(String accountId, String ext);

    /**
     * Takes two call ids, the same way serverConference does; the order of the two ids is part of
     * the call.
     */
    public abstract void transferReplace(int firstCallId, int secondCallId);

    public abstract void serverConference(int callId1, int callId2);

    public abstract void splitConference();

    /**
     * Both hold and resume name one call by id and report the outcome as a boolean.
     */
    public abstract boolean hold(int callId);

    public abstract boolean resume(int callId);

    public abstract void swap();

    /**
     * Takes the network type as the same ENetworkType that PhoneAudioAutoFixAdapter is built with
     * and returns from getNetworkType.
     */
    public abstract boolean tryToFixAudio(INetworkObserver.ENetworkType newType);

    public abstract void revertFixAudio();

    public abstract boolean prefixCall(String number, String accountNickname, String displayName);

    String getSavedDialerNumber();

    public abstract void setSavedDialerNumber(String sNumber);

    public abstract boolean genbandQSfeature(String toCode);

    public abstract String getCallStatisticsText(int callId);

    public abstract boolean canAutoRecordCall(CallData call);

    public abstract void doNotFixAudio(INetworkObserver.ENetworkType type, String accountId);

    public abstract void removeAudioFixForAccount(Account account);

    /**
     * The call id selects which call receives the digits, whereas playDtmf takes one int digit
     * code and no call id.
     */
    public abstract void sendDtmf(final int callId, String dtmfDigits);

    public abstract void playDtmf(final int chDtmf);

    public abstract boolean hangup(int callId);

    /**
     * Adds a remove flag to the one-argument hangup.
     */
    public abstract boolean hangup(int callId, boolean remove);

    public abstract boolean hangupAll();

    /**
     * Push calls are named by a uuid string, not by the int call ids used elsewhere.
     */
    public abstract void hangupPushCall(String callUuid);

    public abstract void answerPushCall(String callUuid);

    public abstract EPhoneState getPhoneState();

    public abstract void resetPhoneState(EPhoneState phoneState);

    public abstract void incomingVoipCallAccepted(int callId);

    /**
     * The second id names a call that the accepted one replaces.
     */
    public abstract void incomingVoipCallAccepted(int callId, int replacesCallId);

    public abstract void incomingVoipCallDeclined(int callId);

    public abstract BriaError getLastError();

    public abstract void onAudioStreamChanged(int newStreamType);

    public abstract void connectLocationTracker();

    public abstract void disconnectLocationTracker();

    public abstract int getCallCount();

    public abstract ICallsApi getCallsApi();

    public abstract void turnOffCallRecording();

    /**
     * The argument is the same CallRecordingStateChanged type that observers receive in
     * onCallRecordingStateChanged.
     */
    public abstract void turnOnCallRecording(@NonNull CallRecordingStateChanged changeResult);

    public abstract void turnOnCallRecording();

    public abstract boolean toggleSpeakerphone();

    public abstract boolean isSpeakerphoneOn();

    public abstract boolean callRecordingEnabled();

    public abstract CallData getCall(int callId);

    public abstract void idle(int callId);

    public abstract @NonNull
    ArrayList<CallData> getCallListCopy();

    public abstract CallData getLastCall();

    public abstract CallLogEntity getLastCallLogEntity();

    public abstract @Nullable
    CallData getActiveCall();

    public abstract @Nullable
    CallData getIncomingCall();

    public abstract @Nullable
    CallData getOutgoingCall();

    abstract boolean hasActiveCall();

    public abstract boolean isCallModeAvailable();

    public abstract boolean isDataConnectionAvailable();

    public abstract boolean isVibrating();

    public abstract boolean hasEarpiece();

    public abstract boolean isWiredHeadsetOn();

    public abstract boolean isIncomingCallInProgress();

    public abstract boolean isCallParkEnabled();

    public abstract boolean isPullCallEnabled();

    public abstract boolean isPrefixCallingEnabled();

    public abstract boolean isCallbackEnabled();

    public abstract boolean isPushedToCell();

    public abstract boolean isSwapInProgress();

    public abstract void setDnDStateChanged(boolean newMode);

    public int getGenbandSpecificCallCode();

    /**
     * Both setters take an EPhoneAudioOutput, and getPhoneAudioOutput reads the value back.
     */
    public abstract void setPhoneAudioOutputVariable(EPhoneAudioOutput output);

    public abstract void setPhoneAudioOutput(EPhoneAudioOutput output);

    public abstract EPhoneAudioOutput getPhoneAudioOutput();

    public abstract void muteRingtone();

    public abstract boolean isNetworkConnectivityFailure();

    public abstract boolean isNativeCallInProgress();

    public abstract boolean isNativeCallRinging();

    public abstract void dispositionSendToVoicemail(int callId);

    public abstract void dispositionPushToMobile(int callId);

    /**
     * Takes an ECallDispositionMode and a flag for pushing through mobile, and reports the result
     * as a boolean.
     */
    public abstract boolean disposeIncomingCall(int callId, ECallDispositionMode mode, boolean useMobileToPushToVoIP);

    public abstract boolean isMicrophoneMuted();

    public abstract ArrayList<CallData> getCallsForAccount(String sAccountId);

    /**
     * Stored as an int and read back through getRequestedCallId.
     */
    public abstract void setRequestedCallId(int sCallID);

    public abstract int getRequestedCallId();

    /**
     * Auto-refresh is set and queried per call id, so each call has its own setting.
     */
    public abstract void setAutoRefreshCallStatistics(int mCallIDToSetup, boolean mAutoRefreshCallStatistics);

    public abstract boolean isAutoRefreshCallStatistics(int mCallIDToSetup);

    public abstract boolean isAddGpsHeaderEnabled();

    public abstract void setMicrophoneMute(boolean b);

    public abstract boolean isBTMicrophoneMuted();

    @NonNull
    public abstract List<CallData> getHeldCalls();

    public abstract boolean isTurnOnRecordingPossible();

    public abstract boolean isTurnOffRecordingPossible();

    public abstract boolean isTurnOffRecordingPossible(int[] toIgnore);

    public abstract boolean isBluetoothConnected();

    public abstract boolean getWiredHeadsetIsPlugged();

    /**
     * The about-to-add, about-to-transfer and about-to-call-park flags are plain getter and setter
     * pairs.
     */
    public abstract boolean isAboutToAddCall();

    public abstract void setAboutToAddCall(boolean m_bAboutToAddCall);

    public abstract boolean isAboutToTransfer();

    public abstract void setAboutToTransfer(boolean aboutToTransfer);

    public abstract boolean isAboutToCallPark();

    public abstract void setAboutToCallPark(boolean aboutToCallPark);

    public abstract void setBluetoothConnected(boolean connected);

    public abstract void setWiredHeadsetConnected(boolean connected);

    public abstract boolean isIncomingVoIPAvailable(String accountId);

    public abstract boolean isVoIPOutgoingCallAvailable();

    public abstract boolean getInConferenceSpeakerState();

    public abstract void setConferenceSpeakerState(boolean mInConferenceSpeakerState);

    public abstract boolean isConferenceCall();

    /**
     * The parameters match Android's onRequestPermissionsResult (requestCode, permissions,
     * grantResults), so an activity can forward that callback here unchanged.
     */
    public abstract void microphonePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    public abstract boolean isCallGrabberEnabled(String sAccountId);

    /**
     * otherCallId names the call being transferred, sPhoneNumberToTransferTo is the target,
     * fetCode is passed as is, and attended selects an attended transfer.
     */
    public abstract void transfer(int otherCallId, String sPhoneNumberToTransferTo, String fetCode, boolean attended);

    public abstract void microphoneMuteChanged();
}
