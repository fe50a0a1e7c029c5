/*
 * Callback interface through which the phone controller reports to listeners. It covers
 * phone-state changes, call start, connect and end, headset and Bluetooth changes, recording and
 * mute changes, network quality, and requests to show call UI. It extends IRealCtrlObserver and
 * reuses IPhoneCtrlEvents.EPhoneState.
 */
package com.lanvino.common.controller.phone;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;

public interface IPhoneCtrlObserver extends IRealCtrlObserver{

    public abstract void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state);

    public abstract void onFallbackCallToNative(String tel);

    public abstract void OnWiredHeadsetStateChanged(boolean isPlugged);

    public abstract void OnBluetoothStateChanged(boolean isAvailable);

    public abstract void OnCallDataUpdated(CallData call);

    /**
     * onCallEnded receives an int error, while onCallConnected and onCallStarted receive a call
     * id.
     */
    public abstract void onCallEnded(int error);

    public abstract void onCallConnected(int callId);

    public abstract void onCallStarted(int callId);

    public abstract void onCallEndedForAnalytics(AnalyticsData analyticsData);

    void onForceCallUi();

    void onNoAudioFix(CallData callData, INetworkObserver.ENetworkType type);

    void onCallRecordingStateChanged(@NonNull CallRecordingStateChanged stateChanged);

    void onMicrophoneMuteChanged();

    void onCallWithDialDataOfferVideoDetermined(boolean offerVideo);

    void onPoorNetworkQuality(boolean isPoor);

    void onIncomingCallUiNeeded();

}
