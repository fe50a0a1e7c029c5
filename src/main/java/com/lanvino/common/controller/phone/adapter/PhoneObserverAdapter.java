/*
 * Each IPhoneCtrlObserver callback gets an empty body here, so a subclass can override just the
 * phone events it cares about and silently ignore the rest. The callbacks cover call lifecycle,
 * audio routing, network quality, UI requests, phone state, video offers, native fallback,
 * analytics and recording.
 */
package com.lanvino.common.controller.phone.adapter;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.phone.CallRecordingStateChanged;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * Because the class is concrete, adding a method to IPhoneCtrlObserver requires a matching empty
 * override here, or every subclass breaks at compile time.
 */
public class PhoneObserverAdapter implements IPhoneCtrlObserver {
	@Override
	public void OnCallDataUpdated(CallData cd) { }

	@Override
	public void onCallStarted(int callId) { }

	/**
	 * Unlike onCallStarted and onCallConnected, this callback receives an error value rather than
	 * a call id.
	 */
	@Override
	public void onCallEnded(int error) { }

	@Override
	public void onCallConnected(int callId) { }

	@Override
	public void OnWiredHeadsetStateChanged(boolean isPlugged) { }

	@Override
	public void OnBluetoothStateChanged(boolean state) { }

	@Override
	public void onNoAudioFix(CallData callData, INetworkObserver.ENetworkType networkType) { }

	@Override
	public void onPoorNetworkQuality(boolean isPoor) { }

	@Override
	public void onForceCallUi() { }

	@Override
	public void onIncomingCallUiNeeded() { }

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) { }

	@Override
	public void onMicrophoneMuteChanged() { }

	@Override
	public void onCallWithDialDataOfferVideoDetermined(boolean isOfferVideo) { }

	@Override
	public void onFallbackCallToNative(String number) { }

	@Override
	public void onCallEndedForAnalytics(AnalyticsData analyticsData) { }

	/**
	 * The annotation tells overriders the argument is expected to be non-null.
	 */
	@Override
	public void onCallRecordingStateChanged(@NonNull CallRecordingStateChanged callRecordingStateChanged) { }
}
