/*
 * Gives every ICallsApiListener callback an empty body. A listener can extend this class and
 * override only the call, audio, capture, recording or orientation events it needs.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.video.VideoData;

/**
 * Because this is a concrete class, a method added to ICallsApiListener needs a matching empty
 * override here so that existing subclasses still compile.
 */
public class CallsApiAdapter implements ICallsApiListener{

    @Override
    public void onNewCall(@NonNull CallInfo newCall, boolean onlyCall) {

    }

    @Override
    public void onCallUpdated(@NonNull CallInfo call) {

    }

    @Override
    public void onActiveCallChanged(@NonNull CallInfo activeCall) {

    }

    /**
     * lastCall arrives alongside the ended call but is ignored here like every other argument.
     */
    @Override
    public void onCallEnded(@NonNull CallInfo endedCall, boolean lastCall) {

    }

    @Override
    public void onOutputChanged(@NonNull EPhoneAudioOutput output) {

    }

    @Override
    public void onInputChanged(boolean inputMuted) {

    }

    @Override
    public void onCaptureDevicesListUpdated() {

    }

    @Override
    public void onCallRecordingStartRequested() {

    }

    @Override
    public void onCallRecordingStatusChanged() {

    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation deviceOrientation) {

    }
}
