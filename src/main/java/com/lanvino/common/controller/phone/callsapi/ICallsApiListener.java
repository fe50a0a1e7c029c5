/*
 * Callback contract for call events pushed by ICallsApi. New, updated, active and ended calls
 * arrive as CallInfo snapshots, along with audio output, mute, capture-device, recording and
 * orientation changes.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.video.VideoData;

public interface ICallsApiListener {

    /**
     * CallInfo equality is by call id, so a later callback about the same call compares equal to
     * this one.
     */
    void onNewCall(@NonNull CallInfo call, boolean onlyCall);

    void onCallUpdated(@NonNull CallInfo call);

    void onActiveCallChanged(@NonNull CallInfo call);

    void onCallEnded(@NonNull CallInfo call, boolean lastCall);

    void onOutputChanged(@NonNull EPhoneAudioOutput newOutput);

    void onInputChanged(boolean muted);

    void onCaptureDevicesListUpdated();

    void onCallRecordingStartRequested();

    void onCallRecordingStatusChanged();

    void onDeviceOrientationChanged(VideoData.EOrientation deviceOrientation);
}
