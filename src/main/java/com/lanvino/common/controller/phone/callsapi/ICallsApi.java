/*
 * Declares the call-control surface over which callers place, answer, hold, transfer, merge and
 * end calls. It also routes audio output, mutes the microphone, controls video and camera capture,
 * and manages recording. Call state is exposed as CallInfo snapshots through getters, and as
 * pushed ICallsApiListener events once a listener is registered with addListener. initialize and
 * destroy are the lifecycle entry and exit points.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.view.SurfaceView;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.video.VideoData;

import java.util.List;

public interface ICallsApi {

    void initialize();

    void call(@NonNull String number);

    /**
     * Overload that takes an alternate account id alongside the number to dial.
     */
    void call(@NonNull String number, int alternateAccountId);

    void answer();

    void hold();

    void resume();

    /**
     * Per its annotations, digit must be non-null and exactly one character long.
     */
    void sendDtmf(@NonNull @Size(1) String digit);

    void hangup(int callId);

    void swap();

    void attendedTransfer();

    void split();

    void merge();

    void transferTo(@NonNull String remoteNumber);

    void setOutputDevice(EPhoneAudioOutput newOutput);

    /**
     * Overload adding a lockSpeaker flag to the output selection.
     */
    void setOutputDevice(EPhoneAudioOutput newOutput, boolean lockSpeaker);

    void toggleSpeaker();

    void setMicMuteState(boolean shouldMute);

    void silenceRingtone();

    EPhoneAudioOutput getOutputDevice();

    boolean isBTMicMuted();

    @NonNull EPhoneAudioOutput[] getAvailableOutputDevices();

    @NonNull List<CallInfo> getCalls();

    /**
     * This getter and the three after it are nullable, so callers must handle the case where no
     * call matches.
     */
    @Nullable CallInfo getMostImportantCall();

    @Nullable CallInfo getActiveCall();

    @Nullable CallInfo getOutgoingCall();

    @Nullable CallInfo getIncomingCall();

    boolean isUsingOneAccount();

    boolean isConference();

    //=========================================================
    // Video
    //=========================================================

    boolean canStartVideo();

    void startVideo();

    void stopVideo();

    boolean canStopVideo();

    boolean isVideoEnabled();

    SurfaceView getLocalVideoSurface();

    SurfaceView getRemoteVideoSurface();

    void startCapture();

    void stopCapture();

    void swapCamera();

    /**
     * Registered listeners receive the ICallsApiListener events; extending CallsApiAdapter lets
     * one override only some of them.
     */
    void addListener(@NonNull ICallsApiListener listener);

    void removeListener(@NonNull ICallsApiListener listener);

    void destroy();

    boolean canStartRecording();

    void startRecording();

    boolean canStopRecording();

    void stopRecording();

    VideoData.EOrientation getDeviceOrientation();
}
